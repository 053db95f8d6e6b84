/*
 * A receiver tied to one activity when it is constructed. Any intent delivered to it finishes that
 * activity, whatever its action or extras, so only the filter it is registered with decides which
 * broadcasts close it.
 */
package elnotix.virtualapp.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes its activity when the finish broadcast arrives.
 */
public class FinishActivityBroadcast extends BroadcastReceiver {
    private final Activity activity;

    public FinishActivityBroadcast(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
