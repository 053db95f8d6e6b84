package elnotix.virtualapp.arcore.helpers;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows one message at a time in an indefinite snackbar. It may be called from any thread, every
 * frame: it shows on the UI thread and does nothing while the same message is showing.
 */
public final class SnackbarHelper {
    private static final int MESSAGE_COLOR = 0xBF323232;
    private static final int ERROR_COLOR = 0xBFB00020;

    private volatile String shownMessage;
    private Snackbar snackbar;
    private View parentView;

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void showMessage(Activity activity, String message) {
        show(activity, message, MESSAGE_COLOR);
    }

    public void showError(Activity activity, String message) {
        show(activity, message, ERROR_COLOR);
    }

    public void hide(Activity activity) {
        if (shownMessage == null) return;
        shownMessage = null;
        activity.runOnUiThread(() -> {
            if (snackbar != null) {
                snackbar.dismiss();
                snackbar = null;
            }
        });
    }

    private void show(Activity activity, String message, int color) {
        if (message.isEmpty() || message.equals(shownMessage)) return;
        shownMessage = message;
        activity.runOnUiThread(() -> {
            if (snackbar != null) snackbar.dismiss();
            View parent = parentView != null ? parentView : activity.findViewById(android.R.id.content);
            snackbar = Snackbar.make(parent, message, Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(color);
            snackbar.show();
        });
    }
}
