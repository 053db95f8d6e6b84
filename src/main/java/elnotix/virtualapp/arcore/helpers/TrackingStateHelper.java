/*
 * Holds two separate helpers for an AR frame loop. updateKeepScreenOnFlag sets or clears the
 * window's keep-screen-on flag when the tracking state changes. getTrackingFailureReasonString
 * turns the camera's failure reason into a message for the user, or an empty string when there is
 * no failure.
 */
package elnotix.virtualapp.arcore.helpers;

import android.app.Activity;
import android.view.WindowManager;

import com.google.ar.core.Camera;
import com.google.ar.core.TrackingState;

/**
 * Keeps the screen on while ARCore tracks, and words tracking failures.
 */
public final class TrackingStateHelper {
    private final Activity activity;
    private TrackingState previousTrackingState;

    public TrackingStateHelper(Activity activity) {
        this.activity = activity;
    }

    public void updateKeepScreenOnFlag(TrackingState trackingState) {
        // This is safe to call every frame, because it only posts to the UI thread when the state
        // differs from the last one. Since the field starts null, the first non-null state always
        // posts.
        if (trackingState == previousTrackingState) return;
        previousTrackingState = trackingState;
        activity.runOnUiThread(() -> {
            if (trackingState == TrackingState.TRACKING) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public static String getTrackingFailureReasonString(Camera camera) {
        switch (camera.getTrackingFailureReason()) {
            case NONE:
                // No failure maps to the empty string, which SnackbarHelper's show ignores, so
                // passing it on shows nothing.
                return "";
            case BAD_STATE:
                return "Tracking lost: AR is in a bad state. Try restarting the app.";
            case INSUFFICIENT_LIGHT:
                return "Too dark. Move to a brighter place.";
            case EXCESSIVE_MOTION:
                return "Moving too fast. Slow down.";
            case INSUFFICIENT_FEATURES:
                return "Can't find anything. Aim at a surface with more texture or colour.";
            case CAMERA_UNAVAILABLE:
                return "Another app is using the camera.";
            default:
                // Any reason without its own case falls back to its enum constant's name after the
                // prefix.
                return "Tracking lost: " + camera.getTrackingFailureReason();
        }
    }
}
