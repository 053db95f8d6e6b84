/*
 * Application subclass that, at process start, creates one analytics tracker and initializes
 * NetworkUtils with this context; the static getter returns that tracker, or null before onCreate
 * runs.
 */
package elnotix.virtualapp;

import androidx.multidex.MultiDexApplication;

import elnotix.virtualapp.analytics.FirebaseAnalyticsTracker;
import elnotix.virtualapp.network.NetworkUtils;

public class MyApplication extends MultiDexApplication {
    private static FirebaseAnalyticsTracker firebaseAnalyticsTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalyticsTracker = new FirebaseAnalyticsTracker(this);
        NetworkUtils.init(this);
    }

    public static FirebaseAnalyticsTracker getFATracker() {
        return firebaseAnalyticsTracker;
    }
}
