/*
 * Runs the AR camera screen that streams the device's camera pose to the server chosen in
 * MainActivity. onCreate reads host, port, remote flag and interaction mode from the intent
 * extras. It loads a web page from the same host on port 9090, which joystick mode hides, and sets
 * the orientation for the mode. Each tracking-frame callback stores the latest Camera; the first
 * call also starts a Timer that sends one pose per tick through a SenderThread, skipping ticks
 * while a send is running. onPause cancels the timer and unregisters the finish receiver that
 * onResume registers, and the timer restarts on the first frame after resuming.
 */
package elnotix.virtualapp.activity;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import elnotix.virtualapp.R;
import elnotix.virtualapp.Settings;
import elnotix.virtualapp.broadcast.FinishActivityBroadcast;

import com.google.ar.core.Camera;
import com.google.ar.core.Frame;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RemoteStreamActivity extends ArCameraActivity {

    public static final int JOYSTICK_MODE = 0;
    public static final int VIRTUAL_CAMERA_MODE = 1;

    private boolean isRemoteStreaming;
    private FinishActivityBroadcast finishActivityBroadcast;

    /**
     * Overwritten from the extras. Extras without the mode key yield 0 from getInt, which is
     * JOYSTICK_MODE.
     */
    private int selectedInteractionMode = VIRTUAL_CAMERA_MODE;
    private Timer timer;
    private TextView tvJoystickMode;
    private WebView webView;
    private static final String TAG = "SolarActivity";

    /**
     * Set to "" and -1 when the intent has no extras. SenderThread connects to whatever values
     * these hold.
     */
    public int ServerPort = -1;
    public String ServerIP = null;

    /**
     * The latest camera from onUpdatedTrackingFrame, read by the timer task on the Timer's own
     * thread.
     */
    private Camera camera;

    // True while a send is in flight, so a slow connect doesn't queue stale poses.
    private volatile boolean isSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            this.ServerIP = "";
            this.ServerPort = -1;
        } else {
            this.ServerIP = extras.getString(MainActivity.EXTRA_SERVER_IP);
            this.isRemoteStreaming = extras.getBoolean(MainActivity.EXTRA_IS_REMOTE);
            // getIntExtra defaults to -1, so a missing port gives the same value as the no-extras
            // case.
            this.ServerPort = getIntent().getIntExtra(MainActivity.EXTRA_SERVER_PORT, -1);
            this.selectedInteractionMode = extras.getInt(MainActivity.EXTRA_INTERACTION_MODE);
        }

        setContentView(R.layout.activity_solar);
        finishActivityBroadcast = new FinishActivityBroadcast(this);

        tvJoystickMode = findViewById(R.id.tv_joystick_mode);

        webView = findViewById(R.id.web_view);
        webView.setInitialScale(95);
        // The page comes from the same host as the pose stream, on the fixed port 9090.
        webView.loadUrl("http://" + this.ServerIP + ":9090");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                // Returning true keeps the WebView from following any link, so it stays on the
                // page loaded above.
                return true;
            }
        });

        webView.setHapticFeedbackEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Called after webView and tvJoystickMode are found, because joystick mode changes their
        // visibility.
        this.setupMode();

        getMessageSnackbarHelper().setParentView(getWindow().getDecorView());
        // The superclass onCreate runs last, after the layout, the receiver object and the
        // snackbar parent view are set up.
        super.onCreate(savedInstanceState);
    }

    private void setupMode() {
        if (selectedInteractionMode == VIRTUAL_CAMERA_MODE) {
            // landscape
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (selectedInteractionMode == JOYSTICK_MODE) {
            // portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            webView.setVisibility(View.GONE);
            tvJoystickMode.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdatedTrackingFrame(Frame frame, Camera camera) {
        this.startArCameraFrameTimer(camera);
    }

    private void startArCameraFrameTimer(Camera camera) {
        this.camera = camera;

        // The timer is created only once per resumed run. Later frames just replace this.camera,
        // so each tick sends the newest pose.
        if (timer == null) {
            // sends the latest camera pose every 33 ms
            TimerTask stateUpdaterTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks run one at a time on the Timer's thread, and SenderThread clears the
                    // flag after its attempt, so at most one send is pending.
                    if (isSending) {
                        return;
                    }
                    isSending = true;
                    float[] trans = RemoteStreamActivity.this.camera.getDisplayOrientedPose().getTranslation();
                    float[] q = RemoteStreamActivity.this.camera.getDisplayOrientedPose().getRotationQuaternion();

                    // Order is translation x, y, z, then quaternion q[0] to q[3], which map to the
                    // keys x, y, z, p, yaw, r and ww. A new task runs on a tick when none is running.
                    new SenderThread().execute(trans[0], trans[1], trans[2], q[0], q[1], q[2], q[3]);
                }
            };

            timer = new Timer();
            // The first tick fires immediately and then repeats every
            // Settings.UPDATE_AR_CAMERA_POSITION_RATE milliseconds. Timer.schedule is fixed-delay,
            // so late ticks are not made up in bursts.
            timer.schedule(stateUpdaterTask, 0, Settings.UPDATE_AR_CAMERA_POSITION_RATE);
        }
    }

    /**
     * Nulling the field lets startArCameraFrameTimer build a new Timer after resume, since a
     * cancelled Timer cannot be scheduled again.
     */
    private void closeArCameraFrameTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("action.broadcast.finish_activity");
        // Registered here and unregistered in onPause, so the broadcast MainActivity sends on a
        // failed verification reaches this screen only while it is resumed.
        registerReceiver(finishActivityBroadcast, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        closeArCameraFrameTimer();
        // This call must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(finishActivityBroadcast);
    }

    /**
     * Started by the timer task with seven Float values: translation x, y, z and the four
     * quaternion components.
     */
    public class SenderThread extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // A new connection is opened for each sample, and closed even when a write fails.
            try (Socket socket = new Socket(InetAddress.getByName(ServerIP), ServerPort)) {
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                System.out.println("ipAddress " + ServerIP);

                // For translation 0.1, 0.2, 0.3 and quaternion 0, 0, 0, 1, the object holds x 0.1,
                // y 0.2, z 0.3, p 0, yaw 0, r 0 and ww 1.
                JSONObject obj = new JSONObject();
                obj.put("x", params[0]);
                obj.put("y", params[1]);
                obj.put("z", params[2]);
                obj.put("p", params[3]);
                obj.put("yaw", params[4]);
                obj.put("r", params[5]);
                obj.put("ww", params[6]);

                // No length prefix or delimiter is written, so the receiver sees the end of a
                // message only when the socket closes.
                output.write(obj.toString().getBytes(StandardCharsets.UTF_8));

                output.flush();
                output.close();

            } catch (Exception e) {
                Log.e(TAG, "SenderThread: ", e);
            }
            // Cleared after both success and failure, so the next timer tick can send again. If it
            // stayed true, every later tick would return early and no further poses would be sent.
            isSending = false;

            return null;
        }
    }
}
