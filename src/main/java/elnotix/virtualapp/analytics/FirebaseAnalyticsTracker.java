package elnotix.virtualapp.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the app's FirebaseAnalytics instance; every logEvent call goes through get().
 */
public class FirebaseAnalyticsTracker {
    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseAnalyticsTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public FirebaseAnalytics get() {
        return firebaseAnalytics;
    }
}
