/*
 * Robolectric tests for the AR stream screens. Each screen is started with the intent extras that
 * MainActivity sets, pointing at a LoopbackPlugin on 127.0.0.1. A new plugin is made before each
 * test and closed after it, so pose messages never carry over from one test to the next. The tests
 * call the activities' frame and GL callbacks directly, passing Mockito mocks of ARCore classes.
 * They then check what reached the plugin's socket, the views, the mocks, or AsyncTask's serial
 * executor.
 */
package elnotix.virtualapp.activity;

import static elnotix.virtualapp.LoopbackPlugin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import elnotix.virtualapp.LoopbackPlugin;
import elnotix.virtualapp.R;

@RunWith(RobolectricTestRunner.class)
public class ArCameraActivityTest {
    private LoopbackPlugin plugin;

    @Before
    public void setUp() throws Exception {
        plugin = new LoopbackPlugin("");
    }

    @After
    public void tearDown() throws Exception {
        plugin.close();
    }

    /**
     * Aims the screen at this test's plugin; the three-argument overload lets a test use another
     * server.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> screen, int mode) {
        return start(screen, mode, plugin.port());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen, int mode, int port) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(MainActivity.EXTRA_SERVER_IP, "127.0.0.1")
                .putExtra(MainActivity.EXTRA_SERVER_PORT, port)
                .putExtra(MainActivity.EXTRA_INTERACTION_MODE, mode)
                .putExtra(MainActivity.EXTRA_IS_REMOTE, screen == RemoteStreamActivity.class);
        // setup() takes the activity through create, start, resume and visible, so resume-time
        // work has already run when this returns.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * ARCore remembers a pending install request for the whole process, and other tests resume
     * stream screens too: a configuration of its own gives this test a fresh sandbox.
     */
    @Config(instrumentedPackages = "com.google.ar.core")
    @Test
    public void firstResumeAsksArCoreToInstall() {
        RemoteStreamActivity activity = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE).get();
        // On the first resume in this sandbox, ARCore is expected to start its install screen,
        // which appears as the next started activity.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.ar.core.InstallActivity", install.getComponent().getClassName());
    }

    @Test
    public void deniedCameraPermissionShowsAToastOpensSettingsAndFinishes() {
        RemoteStreamActivity activity = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE).get();
        // Discards the install intent started on resume, so the next started activity read below
        // is the settings screen.
        shadowOf(activity).getNextStartedActivity();
        // Request code 0 with the camera permission denied simulates the user refusing the system
        // prompt.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed to run this application", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:elnotix.virtualapp", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Feeds one tracked frame whose camera pose is translation (1, 2, 3) and rotation quaternion
     * (0.1, 0.2, 0.3, 0.9). It then reads messages from the plugin until three carry exactly those
     * values. The quaternion parts are expected under the keys p, yaw, r and ww, in that order.
     * Each poll waits up to five seconds for the next message.
     */
    private void assertPosesSent(ArCameraActivity activity) throws Exception {
        Camera camera = mock(Camera.class);
        when(camera.getDisplayOrientedPose())
                .thenReturn(new Pose(new float[]{1f, 2f, 3f}, new float[]{0.1f, 0.2f, 0.3f, 0.9f}));
        // The frame argument is null; only the camera's display-oriented pose is set up.
        activity.onUpdatedTrackingFrame(null, camera);

        int sent = 0;
        while (sent < 3) {
            String message = plugin.poses.poll(5, TimeUnit.SECONDS);
            JSONObject pose = new JSONObject(message);
            if (pose.getDouble("x") == 0) continue; // the zero pose of a resume
            // Floats are compared against doubles with a 1e-6 tolerance, since 0.1f widened to a
            // double is not exactly 0.1.
            assertEquals(1f, pose.getDouble("x"), 1e-6);
            assertEquals(2f, pose.getDouble("y"), 1e-6);
            assertEquals(3f, pose.getDouble("z"), 1e-6);
            assertEquals(0.1f, pose.getDouble("p"), 1e-6);
            assertEquals(0.2f, pose.getDouble("yaw"), 1e-6);
            assertEquals(0.3f, pose.getDouble("r"), 1e-6);
            assertEquals(0.9f, pose.getDouble("ww"), 1e-6);
            sent++;
        }
    }

    @Test
    public void trackedFramesSendThePoseFromBothStreamScreens() throws Exception {
        ActivityController<RemoteStreamActivity> remote = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE);
        // Both screens must send the same pose for the same frame, so the helper runs once per
        // screen against the same plugin.
        assertPosesSent(remote.get());
        remote.pause();

        ActivityController<LocalStreamActivity> local = start(LocalStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE);
        assertPosesSent(local.get());
        TextView arFps = local.get().findViewById(R.id.tv_ar_core_fps);
        // The pattern needs a count of at least 1 with no leading zero, so a label still showing 0
        // keeps waitFor polling.
        waitFor(() -> arFps.getText().toString().matches("AR Core Tracking Frames \\(per second\\): [1-9]\\d*"));
        local.pause();
    }

    @Test
    public void aSlowServerHoldsBackPoseSendsInsteadOfQueueingThem() throws Exception {
        // Never accepted: once its backlog is full, each further connect waits.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<RemoteStreamActivity> controller =
                    start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE, slow.getLocalPort());
            Camera camera = mock(Camera.class);
            when(camera.getDisplayOrientedPose()).thenReturn(Pose.IDENTITY);
            // One tracked frame with the identity pose makes the screen send toward a server whose
            // backlog is full, so the send blocks on connect.
            controller.get().onUpdatedTrackingFrame(null, camera);
            Thread.sleep(1000);
            // Reads the private pending-task queue of AsyncTask's serial executor by reflection.
            // An empty queue after a second shows that no more sends were stacked behind the
            // blocked one.
            assertEquals(0, ((Collection<?>) ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks")).size());
            controller.pause();
        }
        // The waiting connect is refused once the server is gone; later tests need the executor.
        CountDownLatch drained = new CountDownLatch(1);
        // This task queues behind whatever the serial executor is still running, so the latch
        // counts down only after the blocked send has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(30, TimeUnit.SECONDS));
    }

    /**
     * Puts a mocked Session into the activity's private session field. The session returns one
     * frame whose camera and single plane are both tracking. One surface-create and one draw are
     * then run by hand, and the verifies check that the camera image, the point cloud and the
     * plane were each handled.
     */
    @Test
    public void trackedFramesDrawTheCameraImagePointsAndPlanes() throws Exception {
        ActivityController<RemoteStreamActivity> controller = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE);
        Session session = mock(Session.class);
        Frame frame = mock(Frame.class);
        Camera camera = mock(Camera.class);
        PointCloud cloud = mock(PointCloud.class);
        Plane plane = mock(Plane.class);
        when(session.update()).thenReturn(frame);
        when(session.getAllTrackables(Plane.class)).thenReturn(Collections.singletonList(plane));
        when(frame.getCamera()).thenReturn(camera);
        // A changed display geometry is reported so that the draw is expected to map screen
        // coordinates to texture coordinates, as the first verify below checks.
        when(frame.hasDisplayGeometryChanged()).thenReturn(true);
        when(frame.getLightEstimate()).thenReturn(mock(LightEstimate.class));
        when(frame.acquirePointCloud()).thenReturn(cloud);
        // Eight floats hold two points, at four floats each (x, y, z and confidence) in ARCore's
        // point cloud layout.
        when(cloud.getPoints()).thenReturn(FloatBuffer.allocate(8));
        when(camera.getTrackingState()).thenReturn(TrackingState.TRACKING);
        when(camera.getDisplayOrientedPose()).thenReturn(Pose.IDENTITY);
        when(plane.getTrackingState()).thenReturn(TrackingState.TRACKING);
        when(plane.getCenterPose()).thenReturn(Pose.IDENTITY);
        // Three x/z pairs form a triangle around the plane's centre: (-1, -1), (1, -1) and (0, 1).
        when(plane.getPolygon()).thenReturn(FloatBuffer.wrap(new float[]{-1f, -1f, 1f, -1f, 0f, 1f}));
        ReflectionHelpers.setField(controller.get(), "session", session);

        controller.get().onSurfaceCreated(null, null);
        controller.get().onDrawFrame(null);
        verify(frame).transformCoordinates2d(eq(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES), any(FloatBuffer.class),
                eq(Coordinates2d.TEXTURE_NORMALIZED), any(FloatBuffer.class));
        // The point cloud acquired from the frame must be released once it is drawn.
        verify(cloud).release();
        verify(plane).getPolygon();
        controller.pause();
    }

    @Test
    public void remoteScreenShowsThePluginPageInCameraModeAndALabelInJoystickMode() {
        RemoteStreamActivity camera = start(RemoteStreamActivity.class, RemoteStreamActivity.VIRTUAL_CAMERA_MODE).get();
        WebView webView = camera.findViewById(R.id.web_view);
        // The page loads from port 9090 on the server address, not from the TCP port passed in the
        // intent.
        assertEquals("http://127.0.0.1:9090", shadowOf(webView).getLastLoadedUrl());
        // The client returns true, so the WebView does not load a followed link itself.
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, mock(WebResourceRequest.class)));
        assertEquals(View.GONE, camera.findViewById(R.id.tv_joystick_mode).getVisibility());

        // The second screen uses the same plugin, so the views shown depend only on the mode
        // extra.
        RemoteStreamActivity joystick = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE).get();
        assertEquals(View.GONE, joystick.findViewById(R.id.web_view).getVisibility());
        assertEquals(View.VISIBLE, joystick.findViewById(R.id.tv_joystick_mode).getVisibility());
    }
}
