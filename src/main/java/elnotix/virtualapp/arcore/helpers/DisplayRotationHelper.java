/*
 * Tracks when the ARCore session's display geometry is stale and pushes it on request.
 * onSurfaceChanged stores the new viewport size, onDisplayChanged notes a display change, and both
 * raise one flag. updateSessionIfNeeded, when called with the session, sends the rotation and size
 * and lowers the flag. The display listener is registered in onResume and removed in onPause, so
 * those calls must bracket the activity's visible life.
 */
package elnotix.virtualapp.arcore.helpers;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.google.ar.core.Session;

/**
 * Passes the display's rotation and the view's size to the ARCore session, once after each change.
 */
public final class DisplayRotationHelper implements DisplayManager.DisplayListener {
    private final DisplayManager displayManager;
    private final Display display;
    private boolean viewportChanged;
    private int viewportWidth;
    private int viewportHeight;

    public DisplayRotationHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
    }

    public void onResume() {
        displayManager.registerDisplayListener(this, null);
    }

    public void onPause() {
        displayManager.unregisterDisplayListener(this);
    }

    public void onSurfaceChanged(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
        viewportChanged = true;
    }

    public void updateSessionIfNeeded(Session session) {
        if (viewportChanged) {
            session.setDisplayGeometry(display.getRotation(), viewportWidth, viewportHeight);
            viewportChanged = false;
        }
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // Any display change raises the flag, whatever displayId it names. The rotation itself is
        // only read from the default display when updateSessionIfNeeded runs.
        viewportChanged = true;
    }
}
