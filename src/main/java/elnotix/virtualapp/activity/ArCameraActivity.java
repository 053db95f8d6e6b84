package elnotix.virtualapp.activity;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import elnotix.virtualapp.R;
import elnotix.virtualapp.arcore.helpers.CameraPermissionHelper;
import elnotix.virtualapp.arcore.helpers.DisplayRotationHelper;
import elnotix.virtualapp.arcore.helpers.FullScreenHelper;
import elnotix.virtualapp.arcore.helpers.SnackbarHelper;
import elnotix.virtualapp.arcore.helpers.TrackingStateHelper;
import elnotix.virtualapp.arcore.rendering.BackgroundRenderer;
import elnotix.virtualapp.arcore.rendering.PlaneRenderer;
import elnotix.virtualapp.arcore.rendering.PointCloudRenderer;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base activity that owns the ARCore session and runs the GL render loop. Subclasses get
 * onSessionCreated after each successful resume, and onUpdatedTrackingFrame on frames where a
 * plane is tracked.
 */
public class ArCameraActivity extends AppCompatActivity implements GLSurfaceView.Renderer {
    private static final String TAG = ArCameraActivity.class.getSimpleName();

    private boolean installRequested;

    private boolean isDisabledArCore;

    private Session session;
    private final SnackbarHelper messageSnackbarHelper = new SnackbarHelper();
    private final TrackingStateHelper trackingStateHelper = new TrackingStateHelper(this);
    private DisplayRotationHelper displayRotationHelper;
    private final BackgroundRenderer backgroundRenderer = new BackgroundRenderer();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private final PointCloudRenderer pointCloudRenderer = new PointCloudRenderer();

    protected GLSurfaceView surfaceView;

    private static final String SEARCHING_PLANE_MESSAGE = "Searching for surfaces...";

    public void setDisabledArCore(boolean disabledArCore) {
        isDisabledArCore = disabledArCore;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // There is no setContentView here, so a subclass must set a layout containing
        // R.id.surfaceview before calling super.onCreate, or this lookup returns null.
        surfaceView = findViewById(R.id.surfaceview);
        displayRotationHelper = new DisplayRotationHelper(this);



        // Set up renderer.
        surfaceView.setPreserveEGLContextOnPause(true);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); // Alpha used for plane blending.
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        surfaceView.setWillNotDraw(false);


        // Starts false so the first onResume lets ARCore show its install prompt.
        installRequested = false;
    }

    @Override
    protected void onResume() {
        Trace sessionInitializationTrace = FirebasePerformance.startTrace("ar_session_initialization_trace");
        super.onResume();

        Exception exception = null;
        String message = null;

        // Create and configure the ARCore session if necessary.
        if (session == null && !isDisabledArCore) {

            try {
                // The second argument is true only until a prompt has been requested, so the user
                // is asked at most once. Afterwards this returns INSTALLED or throws.
                switch (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        // Every early return stops the trace so it never stays open.
                        sessionInitializationTrace.stop();
                        return;
                    case INSTALLED:
                        break;
                }

                // ARCore requires camera permissions to operate. If we did not yet obtain runtime
                // permission on Android M and above, now is a good time to ask the user for it.
                if (!CameraPermissionHelper.hasCameraPermission(this)) {
                    CameraPermissionHelper.requestCameraPermission(this);
                    sessionInitializationTrace.stop();
                    return;
                }

                session = new Session(this);
                Config config = new Config(session);
                // Both orientations are enabled because hasTrackingPlane accepts any tracked plane
                // before the hook runs.
                config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL);
                config.setFocusMode(Config.FocusMode.AUTO);
                session.configure(config);
            } catch (UnavailableArcoreNotInstalledException | UnavailableUserDeclinedInstallationException e) {
                message = "Please install ARCore";
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = "Please update this app";
                exception = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = "This device does not support AR";
                exception = e;
            } catch (Exception e) {
                message = "Failed to create AR session";
                exception = e;
            }

            // Only the catch blocks set message, so this path means creation failed. Because
            // session is still null, the next onResume tries again.
            if (message != null) {
                if(exception != null)
                    FirebaseCrashlytics.getInstance().recordException(exception);

                messageSnackbarHelper.showError(this, message);
                Log.e(TAG, "Exception creating session", exception);
                sessionInitializationTrace.stop();
                return;
            }
        }

        try {
            if (session != null) {
                // Resume happens before the hook so subclasses always receive a running session.
                session.resume();
                onSessionCreated(session);
            }

        } catch (CameraNotAvailableException e) {
            messageSnackbarHelper.showError(this, "Camera not available. Try restarting the app.");
            // Dropping the session makes onDrawFrame return early and makes the next onResume
            // build a fresh one.
            session = null;
            FirebaseCrashlytics.getInstance().recordException(e);
            sessionInitializationTrace.stop();
            return;
        }

        // This is reached only when there was no error. It also runs when AR is disabled and no
        // session exists.
        surfaceView.onResume();
        displayRotationHelper.onResume();
        sessionInitializationTrace.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The surface and rotation helper are paused only when a session exists.
        if (session != null) {
            displayRotationHelper.onPause();
            surfaceView.onPause();
            session.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Re-checks the actual permission instead of reading the results array. Without camera
        // access the activity finishes.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            Toast.makeText(this, "Camera permission is needed to run this application", Toast.LENGTH_LONG)
                    .show();
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                // Permission denied with checking "Do not ask again".
                CameraPermissionHelper.launchPermissionSettings(this);
            }
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);


        // Prepare the rendering objects. This involves reading shaders, so may throw an IOException.
        try {
            // Create the texture and pass it to ARCore session to be filled during update().
            backgroundRenderer.createOnGlThread(this);
            planeRenderer.createOnGlThread(this, "models/trigrid.png");
            pointCloudRenderer.createOnGlThread(this);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Failed to read an asset file", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        displayRotationHelper.onSurfaceChanged(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Trace arDrawFrameTrace = FirebasePerformance.startTrace("ar_session_processed_draw_trace");
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Until onResume creates a session, each frame only clears the screen.
        if (session == null) {
            arDrawFrameTrace.stop();
            return;
        }
        // Notify ARCore session that the view size changed so that the perspective matrix and
        // the video background can be properly adjusted.
        displayRotationHelper.updateSessionIfNeeded(session);

        try {
            // The texture must be set before update() so ARCore writes the camera image into it.
            session.setCameraTextureName(backgroundRenderer.getTextureId());

            // Obtain the current frame from ARSession. When the configuration is set to
            // UpdateMode.BLOCKING (it is by default), this will throttle the rendering to the
            // camera framerate.
            Frame frame = session.update();
            Camera camera = frame.getCamera();

            // The camera image is drawn first, even while tracking is paused.
            backgroundRenderer.draw(frame);

            // Keep the screen unlocked while tracking, but allow it to lock when tracking stops.
            trackingStateHelper.updateKeepScreenOnFlag(camera.getTrackingState());

            // If not tracking, don't draw 3d objects, show tracking failure reason instead.
            if (camera.getTrackingState() == TrackingState.PAUSED) {
                messageSnackbarHelper.showMessage(
                        this, TrackingStateHelper.getTrackingFailureReasonString(camera));
                arDrawFrameTrace.stop();
                return;
            }

            // Get projection matrix.
            float[] projmtx = new float[16];
            // Near plane 0.1 and far plane 100, in ARCore's metre units.
            camera.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);

            // Get camera matrix.
            float[] viewmtx = new float[16];
            camera.getViewMatrix(viewmtx, 0);

            // Compute lighting from average intensity of the image.
            // The first three components are color scaling factors.
            // The last one is the average pixel intensity in gamma space.
            final float[] colorCorrectionRgba = new float[4];
            frame.getLightEstimate().getColorCorrection(colorCorrectionRgba, 0);

            // Visualize tracked points and detected planes.
            PointCloud pointCloud = frame.acquirePointCloud();
            pointCloudRenderer.update(pointCloud);
            pointCloudRenderer.draw(viewmtx, projmtx);
            pointCloud.release();
            planeRenderer.drawPlanes(session.getAllTrackables(Plane.class), viewmtx, projmtx);

            // The subclass hook runs only while at least one plane is tracked. Otherwise the
            // searching message is shown.
            if(hasTrackingPlane()) {
                messageSnackbarHelper.hide(this);
                onUpdatedTrackingFrame(frame, camera);
            }
            else {
                messageSnackbarHelper.showMessage(this, SEARCHING_PLANE_MESSAGE);
            }
        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Exception on the OpenGL thread", t);
        }
        arDrawFrameTrace.stop();
    }

    public SnackbarHelper getMessageSnackbarHelper() {
        return messageSnackbarHelper;
    }

    /**
     * Called only from onDrawFrame after its null check, so session is non-null here.
     */
    private boolean hasTrackingPlane(){
        for(Plane plane: session.getAllTrackables(Plane.class)){
            if(plane.getTrackingState() == TrackingState.TRACKING){
                return true;
            }
        }
        return false;
    }

    // Additional hooks.
    public void onSessionCreated(Session session) {}
    /**
     * No-op by default, and called on the GL thread.
     */
    public void onUpdatedTrackingFrame(Frame frame, Camera camera) {}
}
