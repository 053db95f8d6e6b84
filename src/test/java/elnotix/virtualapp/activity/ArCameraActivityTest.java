package elnotix.virtualapp.activity;

import static elnotix.virtualapp.LoopbackPlugin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ar.core.Camera;
import com.google.ar.core.Pose;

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

    private <T extends Activity> ActivityController<T> start(Class<T> screen, int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(MainActivity.EXTRA_SERVER_IP, "127.0.0.1")
                .putExtra(MainActivity.EXTRA_SERVER_PORT, plugin.port())
                .putExtra(MainActivity.EXTRA_INTERACTION_MODE, mode)
                .putExtra(MainActivity.EXTRA_IS_REMOTE, screen == RemoteStreamActivity.class);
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
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.ar.core.InstallActivity", install.getComponent().getClassName());
    }

    @Test
    public void deniedCameraPermissionShowsAToastOpensSettingsAndFinishes() {
        RemoteStreamActivity activity = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE).get();
        shadowOf(activity).getNextStartedActivity();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is needed to run this application", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:elnotix.virtualapp", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    private void assertPosesSent(ArCameraActivity activity) throws Exception {
        Camera camera = mock(Camera.class);
        when(camera.getDisplayOrientedPose())
                .thenReturn(new Pose(new float[]{1f, 2f, 3f}, new float[]{0.1f, 0.2f, 0.3f, 0.9f}));
        activity.onUpdatedTrackingFrame(null, camera);

        int sent = 0;
        while (sent < 3) {
            String message = plugin.poses.poll(5, TimeUnit.SECONDS);
            JSONObject pose = new JSONObject(message);
            if (pose.getDouble("x") == 0) continue; // the zero pose of a resume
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
        assertPosesSent(remote.get());
        remote.pause();

        ActivityController<LocalStreamActivity> local = start(LocalStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE);
        assertPosesSent(local.get());
        TextView arFps = local.get().findViewById(R.id.tv_ar_core_fps);
        waitFor(() -> arFps.getText().toString().matches("AR Core Tracking Frames \\(per second\\): [1-9]\\d*"));
        local.pause();
    }

    @Test
    public void remoteScreenShowsThePluginPageInCameraModeAndALabelInJoystickMode() {
        RemoteStreamActivity camera = start(RemoteStreamActivity.class, RemoteStreamActivity.VIRTUAL_CAMERA_MODE).get();
        WebView webView = camera.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:9090", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, mock(WebResourceRequest.class)));
        assertEquals(View.GONE, camera.findViewById(R.id.tv_joystick_mode).getVisibility());

        RemoteStreamActivity joystick = start(RemoteStreamActivity.class, RemoteStreamActivity.JOYSTICK_MODE).get();
        assertEquals(View.GONE, joystick.findViewById(R.id.web_view).getVisibility());
        assertEquals(View.VISIBLE, joystick.findViewById(R.id.tv_joystick_mode).getVisibility());
    }
}
