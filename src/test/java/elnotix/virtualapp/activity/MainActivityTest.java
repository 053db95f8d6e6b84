/*
 * Robolectric tests for MainActivity, the connect screen, and for the onboarding screen it opens
 * on first launch. start() builds the screen and takes away any onboarding intent. type() fills
 * the IP and port fields, and error() reads the message a field layout shows. connect() clicks
 * Connect and polls with waitFor until a screen is started, because the tests expect a started
 * screen only for a port that is listening. Tests that need a server use LoopbackPlugin, whose
 * licence reply each test picks. The Wi-Fi address for the auto-IP search is set through
 * Robolectric shadows.
 */
package elnotix.virtualapp.activity;

import static elnotix.virtualapp.LoopbackPlugin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

import elnotix.virtualapp.LoopbackPlugin;
import elnotix.virtualapp.R;
import elnotix.virtualapp.preference.PreferenceEnum;
import elnotix.virtualapp.preference.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The reply used where the licence is expected to be refused; the test that uses it checks for
     * the resulting dialog.
     */
    private static final String REFUSAL = "{\"isEligible\":20,\"projectName\":\"Demo\",\"engineVersion\":\"4.27\","
            + "\"pluginVersion\":\"1.0\",\"enabledPlugins\":[]}";

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Onboarding is expected only on the first launch in a sandbox, so it may be null. Taking
        // it here leaves only the caller's own intents in the queue.
        Intent onboarding = shadowOf(activity).getNextStartedActivity();
        if (onboarding != null) assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        return activity;
    }

    private static void type(MainActivity activity, String ip, String port) {
        ((EditText) activity.findViewById(R.id.edIPaddress)).setText(ip);
        ((EditText) activity.findViewById(R.id.edPort)).setText(port);
    }

    private static CharSequence error(MainActivity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    private static Intent connect(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button_conn).performClick();
        // peek leaves the intent in the queue, so the next line can take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsDefaultPortAndRestoresSavedHost() {
        MainActivity first = start();
        assertEquals("", ((EditText) first.findViewById(R.id.edIPaddress)).getText().toString());
        // With nothing saved, the port field shows 7777 and the IP field is empty.
        assertEquals("7777", ((EditText) first.findViewById(R.id.edPort)).getText().toString());

        // Saving under the same keys the screen reads at start has the same effect as a previous
        // connect.
        PreferenceUtils.saveToPrefs(first, PreferenceEnum.IP.getValue(), "127.0.0.1");
        PreferenceUtils.saveToPrefs(first, PreferenceEnum.PORT.getValue(), "9000");
        MainActivity again = start();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.edIPaddress)).getText().toString());
        assertEquals("9000", ((EditText) again.findViewById(R.id.edPort)).getText().toString());
    }

    @Test
    public void connectChecksTheFields() {
        MainActivity activity = start();
        View connect = activity.findViewById(R.id.button_conn);

        type(activity, "", "7777");
        connect.performClick();
        assertEquals("IP address is required", error(activity, R.id.textInputLayoutIpAddress));

        // 256 is out of range for an IPv4 octet, so the format check fails even though the dotted
        // shape is right.
        type(activity, "127.0.0.256", "7777");
        connect.performClick();
        assertEquals("Incorrect IP address format", error(activity, R.id.textInputLayoutIpAddress));

        type(activity, "127.0.0.1", "");
        connect.performClick();
        // A cleared error may be null or empty, so both count as no error.
        assertTrue(error(activity, R.id.textInputLayoutIpAddress) == null
                || error(activity, R.id.textInputLayoutIpAddress).length() == 0);
        assertEquals("Required", error(activity, R.id.textInputLayoutPort));
        // No screen is started while any field fails its check.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void connectStartsTheStreamScreenAndSavesHostAndPort() throws Exception {
        try (LoopbackPlugin plugin = new LoopbackPlugin("")) {
            MainActivity activity = start();
            String port = String.valueOf(plugin.port());
            type(activity, "127.0.0.1", port);

            // With remote unticked and the default mode, Connect opens the local screen in camera
            // mode.
            Intent local = connect(activity);
            assertEquals(LocalStreamActivity.class.getName(), local.getComponent().getClassName());
            assertEquals("127.0.0.1", local.getStringExtra(MainActivity.EXTRA_SERVER_IP));
            assertEquals(plugin.port(), local.getIntExtra(MainActivity.EXTRA_SERVER_PORT, -1));
            assertEquals(RemoteStreamActivity.VIRTUAL_CAMERA_MODE, local.getIntExtra(MainActivity.EXTRA_INTERACTION_MODE, -1));
            assertFalse(local.getBooleanExtra(MainActivity.EXTRA_IS_REMOTE, true));
            assertEquals("127.0.0.1", PreferenceUtils.getFromPrefs(activity, PreferenceEnum.IP.getValue(), ""));
            assertEquals(port, PreferenceUtils.getFromPrefs(activity, PreferenceEnum.PORT.getValue(), ""));

            // Ticking remote and choosing joystick switches the target to RemoteStreamActivity in
            // joystick mode.
            activity.findViewById(R.id.cb_is_remote).performClick();
            activity.findViewById(R.id.rb_joystick).performClick();
            Intent remote = connect(activity);
            assertEquals(RemoteStreamActivity.class.getName(), remote.getComponent().getClassName());
            assertEquals(RemoteStreamActivity.JOYSTICK_MODE, remote.getIntExtra(MainActivity.EXTRA_INTERACTION_MODE, -1));
            assertTrue(remote.getBooleanExtra(MainActivity.EXTRA_IS_REMOTE, false));
        }
    }

    @Test
    public void connectToAClosedPortShowsNotReachable() throws Exception {
        int closedPort;
        // Binding and closing at once yields a port that nothing listens on once the socket is
        // closed.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        MainActivity activity = start();
        type(activity, "127.0.0.1", String.valueOf(closedPort));
        activity.findViewById(R.id.button_conn).performClick();
        // String.valueOf turns a null error into "null", so the check stays false until the
        // message appears.
        waitFor(() -> "Host and port are not reachable".contentEquals(
                String.valueOf(error(activity, R.id.textInputLayoutIpAddress))));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void licenceRefusalShowsADialogThatStaysAndFinishesTheStreamScreen() throws Exception {
        try (LoopbackPlugin plugin = new LoopbackPlugin(REFUSAL)) {
            MainActivity activity = start();
            type(activity, "127.0.0.1", String.valueOf(plugin.port()));
            activity.findViewById(R.id.cb_is_remote).performClick();
            activity.findViewById(R.id.rb_joystick).performClick();
            Intent remote = connect(activity);
            // Robolectric records started intents instead of launching them, so the stream screen
            // is built from the intent by hand.
            RemoteStreamActivity stream = Robolectric.buildActivity(RemoteStreamActivity.class, remote).setup().get();
            // Opening the gate only now lets the stream screen be set up before the licence reply
            // arrives.
            plugin.licenceGate.countDown();

            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog must not be cancelable, so it stays until a button is pressed.
            assertFalse(shadowOf(dialog).isCancelable());
            waitFor(stream::isFinishing);

            ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // The positive button is expected to open a view intent from the main screen.
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void licenceReplyThatIsNotJsonChangesNothing() throws Exception {
        try (LoopbackPlugin plugin = new LoopbackPlugin("not json")) {
            MainActivity activity = start();
            type(activity, "127.0.0.1", String.valueOf(plugin.port()));
            activity.findViewById(R.id.cb_is_remote).performClick();
            ActivityController<RemoteStreamActivity> stream =
                    Robolectric.buildActivity(RemoteStreamActivity.class, connect(activity)).setup();
            plugin.licenceGate.countDown();
            // Half a second lets the reply arrive and be handled; then a reply that is not JSON
            // must show no dialog and leave the stream screen running.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(stream.get().isFinishing());
            stream.pause();
        }
    }

    private static void setWifiAddress(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // With null, no address is set, which is the case the no-Wi-Fi test relies on.
        if (address != null) shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void autoIpFillsTheFirstHostThatListens() throws Exception {
        setWifiAddress("127.0.0.1");
        try (LoopbackPlugin plugin = new LoopbackPlugin("")) {
            MainActivity activity = start();
            type(activity, "", String.valueOf(plugin.port()));
            View button = activity.findViewById(R.id.btn_auto_ip);
            button.performClick();
            // While the search runs, the button is disabled and the progress bar shows; waitFor
            // below treats a re-enabled button as the end of the search.
            assertFalse(button.isEnabled());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_auto_ip).getVisibility());

            waitFor(button::isEnabled);
            assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.edIPaddress)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.pb_auto_ip).getVisibility());
        }
    }

    @Test
    public void autoIpWithoutWifiShowsAToast() throws Exception {
        setWifiAddress(null);
        MainActivity activity = start();
        View button = activity.findViewById(R.id.btn_auto_ip);
        button.performClick();
        // The toast and a re-enabled button are both needed, so the check cannot pass before the
        // search has finished.
        waitFor(() -> ShadowToast.getLatestToast() != null && button.isEnabled());
        assertEquals("No host found on this network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notYetConnectedOpensTheWebsite() {
        MainActivity activity = start();
        activity.findViewById(R.id.tv_not_yet_connected).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the scheme is checked, not the address.
        assertEquals("https", web.getData().getScheme());
    }

    @Test
    public void onboardingOpensOnFirstLaunchOnlyAndGetStartedCloses() {
        // Each test has a fresh sandbox, so this launch is the first and must open onboarding,
        // while the next launch must not.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent onboarding = shadowOf(first).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());

        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class, onboarding).setup().get();
        View getStarted = activity.findViewById(R.id.btn_get_started);
        View seeMore = activity.findViewById(R.id.btn_onboarding_action);
        // On the first page the Get Started button may be GONE or INVISIBLE, as long as it is not
        // shown.
        assertTrue(getStarted.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, seeMore.getVisibility());

        // Swiping to the next page must show both the See More and Get Started buttons.
        swipeLeft(activity.findViewById(R.id.onboardingRootView));
        assertEquals(View.VISIBLE, seeMore.getVisibility());
        assertEquals(View.VISIBLE, getStarted.getVisibility());
        seeMore.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        getStarted.performClick();
        assertTrue(activity.isFinishing());
    }

    private static void swipeLeft(View view) {
        // Fakes a right-to-left drag at mid height: down at 90% of the width, moves at 60% and
        // 30%, up at 10%, with event times 10 ms apart. On a 1000-pixel-wide view, for example, x
        // runs 900, 600, 300, 100. Idling the main looper afterwards runs the work the page change
        // posts.
        float y = view.getHeight() / 2f;
        float[] xs = {view.getWidth() * 0.9f, view.getWidth() * 0.6f, view.getWidth() * 0.3f, view.getWidth() * 0.1f};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, i * 10L, action, xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
