/*
 * Extends the ARCore camera activity into a stream client. In virtual camera mode it opens a
 * Communication link, draws received compressed images in a GL view, and sends the active touch
 * points every 16 ms. In joystick mode it hides that view and shows the AR surface instead. In
 * both modes, once ARCore tracks a plane, a 33 ms timer reads the latest display-oriented camera
 * pose and sends it as JSON over a new TCP socket to ServerIP:ServerPort, skipping ticks while a
 * send is in flight. onResume starts the connection, touch timer and broadcast receiver, and
 * onPause stops them, so each resume builds fresh ones.
 */
package elnotix.virtualapp.activity;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import elnotix.virtualapp.MyApplication;
import elnotix.virtualapp.R;
import elnotix.virtualapp.Settings;
import elnotix.virtualapp.broadcast.FinishActivityBroadcast;
import elnotix.virtualapp.stream.Actions;
import elnotix.virtualapp.stream.connection.Communication;
import elnotix.virtualapp.util.FPSCounter;
import elnotix.virtualapp.view.GLSurfaceStreamView;
import elnotix.virtualapp.view.TouchInfo;

import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LocalStreamActivity extends ArCameraActivity {
    private static final String TAG = "LocalStreamActivity";
    /**
     * Rebuilt on every resume in virtual camera mode and never created in joystick mode; onPause
     * closes it and onDestroy drops the reference.
     */
    private Communication communication;
    private FinishActivityBroadcast finishActivityBroadcast;
    /**
     * Pose timer: null until the first tracked frame and again after onPause, so the first tracked
     * frame after a resume starts a fresh one.
     */
    private Timer timer;
    /**
     * Latest camera handed over by onUpdatedTrackingFrame; the pose task reads whatever is stored
     * here at each tick.
     */
    private Camera camera;
    private TextView tvConnectionStatus;
    private GLSurfaceStreamView glSurfaceStreamView;

    /**
     * Runs loop() every UPDATE_RATE ms while set; only setupUDPStreaming creates it.
     */
    private Timer touchDownstreamTimer;

    // True while a pose send is in flight, so a slow connect doesn't queue stale poses.
    private volatile boolean isSendingPose;

    /**
     * Target of each pose socket; -1 together with an empty IP when the activity starts without
     * extras.
     */
    protected int ServerPort = -1;
    protected String ServerIP = null;

    /**
     * Overwritten in onCreate when extras exist, with getInt's default of 0 if that key is absent.
     */
    protected int selectedInteractionMode = RemoteStreamActivity.VIRTUAL_CAMERA_MODE;

    /**
     * The callbacks set TextViews, so every logFrame call below is posted to the UI thread.
     */
    private FPSCounter fpsUDPCounter = new FPSCounter(this::updateUdpFpsText);
    private FPSCounter arCoreFrameCounter = new FPSCounter(this::updateArCoreFpsText);

    private TextView tvUDPStreamFPS;
    private TextView tvArCoreFPS;
    /**
     * Static, so the list is shared by all instances; the touch handler and the timer thread both
     * use it, and sendTouchs and each change lock on the list itself.
     */
    protected static List<TouchInfo> touchs = new ArrayList<TouchInfo>();

    /**
     * One trace object shared by every SenderThread, started and stopped around each send.
     */
    private final Trace sendingCoordinatesTrace = FirebasePerformance.getInstance().newTrace("sending_coordinates_trace");

    private static final String URL_ELNOTIX_WEBSITE = "https://vendor.example/virtual-camera-virtual-joystick/";


    /**
     * Runs on the touch timer thread; without a live connection a tick does nothing.
     */
    public void loop(){
        if(communication.isConnected())
            sendTouchs(); // send the touch points every 60 times per second
    }

    /**
     * Only COMPRESSED_IMAGE actions are handled; any other action code is ignored.
     */
    public void onAction(int action, ByteBuffer buffer){
        if(action == Actions.COMPRESSED_IMAGE) {
            onActionCompressedImage(buffer);
        }
    }

    /**
     * An empty buffer is dropped without counting a frame.
     */
    public void onActionCompressedImage(ByteBuffer buffer){
        if(buffer.capacity() > 0){
            // Byte 0 holds the action code, so the view receives the buffer with its image data
            // starting at position 1.
            buffer.position(1); // skip the packet code

            runOnUiThread(() -> {
                fpsUDPCounter.logFrame();
            });

            glSurfaceStreamView.setCompressedImage(buffer);
        }
    }

    public void onDisconnected(){

    }

    /**
     * Runs on whatever thread delivers the Communication callback, not on the UI thread.
     */
    public void onConnected(){
        glSurfaceStreamView.reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // get the info usage of connection
        Bundle extras = getIntent().getExtras();
        // Without extras the pose target is an empty IP and port -1.
        if (extras == null) {
            ServerIP = "";
            ServerPort = -1;
        } else {
            ServerIP = extras.getString(MainActivity.EXTRA_SERVER_IP);
            // The port comes from the intent with a -1 fallback, while the IP and mode come from
            // the extras bundle.
            ServerPort = getIntent().getIntExtra(MainActivity.EXTRA_SERVER_PORT, -1);
            selectedInteractionMode = extras.getInt(MainActivity.EXTRA_INTERACTION_MODE);
        }


        // The layout is set before super.onCreate because ArCameraActivity.onCreate looks up
        // R.id.surfaceview and configures it at once; calling super first would find no view.
        setContentView(R.layout.activity_stream);
        tvUDPStreamFPS = findViewById(R.id.tv_stream_fps);
        tvArCoreFPS = findViewById(R.id.tv_ar_core_fps);
        tvConnectionStatus = findViewById(R.id.tv_connection_status);

        glSurfaceStreamView = findViewById(R.id.surface_stream_view);
        // Each touch is scaled against the view's current size, so stored points are fractions of
        // its width and height.
        glSurfaceStreamView.setOnTouchListener((v, event) -> {
            touchEvent(glSurfaceStreamView.getWidth(), glSurfaceStreamView.getHeight(), event);
            return true;
        });
        glSurfaceStreamView.setZOrderOnTop(false);

        // Tracking and plane-search snackbars from the base activity attach to the window's decor
        // view.
        getMessageSnackbarHelper().setParentView(getWindow().getDecorView());

        finishActivityBroadcast =
                new FinishActivityBroadcast(this);

        // ARCore stays enabled in both modes, so pose sending runs in joystick mode too.
        setDisabledArCore(false);


        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because joystick mode uses surfaceView, which the base class
        // assigns.
        setupMode();
    }



    private void updateUdpFpsText(int fps){
        tvUDPStreamFPS.setText(String.format(Locale.getDefault(),
                "Received Stream Frames RSF (per second): %d", fps));
    }

    private void updateArCoreFpsText(int fps){
        tvArCoreFPS.setText(String.format(Locale.getDefault(),
                "AR Core Tracking Frames (per second): %d", fps));
    }

    /**
     * Logs the connecting event, shows the connecting status, builds a Communication whose
     * callbacks forward to this activity, and starts the touch timer with no initial delay.
     */
    private void setupUDPStreaming(){
        Bundle bundle = new Bundle();
        bundle.putString("status", "CONNECTING");
        MyApplication.getFATracker().get().logEvent("local_video_stream_connection", bundle);
        tvConnectionStatus.setText(R.string.connection_status_connecting);
        communication = new Communication(new Communication.IOnEvent() {
            @Override
            public void onAction(int action, ByteBuffer buffer) {
                // Each received packet is timed by its own trace around the dispatch.
                Trace streamReceivedTrace = FirebasePerformance.startTrace("udp_stream_received_trace");
                LocalStreamActivity.this.onAction(action, buffer);
                streamReceivedTrace.stop();
            }

            @Override
            public void onConnected() {
                // Only the text and analytics work is posted to the UI thread; the onConnected
                // call below runs right away on the calling thread, possibly before the status is
                // cleared.
                runOnUiThread(()-> {
                    tvConnectionStatus.setText("");
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "CONNECTED");
                    MyApplication.getFATracker().get().logEvent("local_video_stream_connection", bundle);
                });
                LocalStreamActivity.this.onConnected();
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(()-> {
                    Bundle bundle = new Bundle();
                    bundle.putString("status", "DISCONNECTED");
                    MyApplication.getFATracker().get().logEvent("local_video_stream_connection", bundle);
                });
                LocalStreamActivity.this.onDisconnected();
            }
        });

        touchDownstreamTimer = new Timer();
        // Fixed-rate scheduling keeps a 16 ms cadence, about 62 ticks per second, and a late tick
        // is followed by catch-up runs.
        touchDownstreamTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LocalStreamActivity.this.loop();
            }
        }, 0, Settings.UPDATE_RATE);
    }



    /**
     * Virtual camera mode forces landscape. Joystick mode forces portrait, hides the stream view,
     * removes its touch listener and shows the AR surface. Any other value changes nothing.
     */
    protected void setupMode() {

        // VR Mode
        if(selectedInteractionMode == RemoteStreamActivity.VIRTUAL_CAMERA_MODE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Joystick Mode
        else if(selectedInteractionMode == RemoteStreamActivity.JOYSTICK_MODE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            tvConnectionStatus.setText(R.string.text_joystick_mode);
            glSurfaceStreamView.setVisibility(View.INVISIBLE);
            glSurfaceStreamView.setOnTouchListener(null);
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUpdatedTrackingFrame(Frame frame, Camera camera) {
        this.startArCameraFrameTimer(camera);
    }

    /**
     * The timer is created only once. Later calls just replace this.camera, which the task reads
     * each tick. Each tick, every 33 ms, starts a new SenderThread unless one is still sending.
     */
    private void startArCameraFrameTimer(Camera camera){
        this.camera = camera;

        if(timer == null) {
            timer = new Timer();

            // Fixed-delay scheduling spaces each tick from the previous run's actual start, so
            // late ticks are not caught up.
            timer.schedule(new TimerTask() {
                public void run() {

                    runOnUiThread(()-> {
                        arCoreFrameCounter.logFrame();
                    });

                    // Cleared only at the end of SenderThread.doInBackground, so the timer never
                    // starts a second send while one is open; in-between ticks only count a frame.
                    if(isSendingPose)
                        return;
                    isSendingPose = true;

                    // Passed as x, y, z, then the quaternion's four components in the order
                    // getRotationQuaternion returns them, which SenderThread stores under the keys
                    // x, y, z, p, yaw, r and ww.
                    float coordinates[] = LocalStreamActivity.this.camera.
                            getDisplayOrientedPose().getTranslation();

                    float rotation[] = LocalStreamActivity.this.camera.
                            getDisplayOrientedPose().getRotationQuaternion();

                    // AsyncTask.execute uses the default serial executor, so these sends run one
                    // after another.
                    new SenderThread().execute(
                            coordinates[0], // x
                            coordinates[1], // y
                            coordinates[2], // z
                            rotation[0], // p
                            rotation[1], // yaw
                            rotation[2], // r
                            rotation[3] // w
                            );
                }
            }, 0, Settings.UPDATE_AR_CAMERA_POSITION_RATE);
        }
    }

    /**
     * Cancelling and nulling lets the first tracked frame after the next resume create a new
     * timer.
     */
    private void closeArCameraFrameTimer(){
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy(){
        //cancel touch timer
        if(touchDownstreamTimer != null) {
            touchDownstreamTimer.cancel();
            touchDownstreamTimer = null;
        }

        communication = null;

        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Only virtual camera mode opens the stream connection and touch timer.
        if(selectedInteractionMode == RemoteStreamActivity.VIRTUAL_CAMERA_MODE) {
            setupUDPStreaming();
        }

        //first coordinates to 0
        new SenderThread().execute(0, 0, 0, 0,0,0,0);
        // Registered on every resume and unregistered in onPause, keeping each pair balanced.
        registerReceiver(finishActivityBroadcast,
                new IntentFilter("action.broadcast.finish_activity"));
    }

    @Override
    public void onPause(){
        super.onPause();
        closeArCameraFrameTimer();

        // onResume starts a new timer and a new connection, so both are stopped here.
        if(touchDownstreamTimer != null) {
            touchDownstreamTimer.cancel();
            touchDownstreamTimer = null;
        }
        if(communication != null) {
            // Closed but not nulled; onResume replaces it in virtual camera mode.
            communication.close();
        }

        unregisterReceiver(finishActivityBroadcast);
    }

    /**
     * Locks the activity and then the list, so the timer and the touch handler never build buffers
     * at once and the list can't change while it is copied.
     */
    public void sendTouchs() {
        synchronized (this) {
            synchronized(touchs) {
                if (communication.isConnected()) {
                    // One fixed-size record per active point: two points give 2 *
                    // TouchInfo.getSize() bytes, and with none an empty buffer is still sent while
                    // connected.
                    ByteBuffer buffer = ByteBuffer.allocate(touchs.size() * TouchInfo.getSize());
                    buffer.order(ByteOrder.LITTLE_ENDIAN);


                    for(int i = 0; i < touchs.size(); i++) {
                        buffer.put(touchs.get(i).toBytes());
                    }
                    // Rewinds so send reads from the first byte; after the puts the position sits
                    // at the end.
                    buffer.position(0);

                    communication.send(Actions.TOUCH, buffer);
                }
            }
        }
    }


    /**
     * Updates the shared list from one MotionEvent on the thread that delivers touches, then sends
     * all current points at once.
     */
    public void touchEvent(float width, float height, MotionEvent event) {
        // remove inactive points
        if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // Only the pointer that went up is removed; ACTION_UP reports the last finger.
            // Scanning backwards keeps indexes valid while removing.
            int releasePid = event.getPointerId(event.getActionIndex());

            for(int i = touchs.size() -1; i >= 0; i--) {
                if(touchs.get(i).id == releasePid) {
                    synchronized(touchs) {
                        touchs.remove(i);
                    }
                }
            }
        }

        // Update coordinates
        if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // MOVE events carry every active pointer, so each stored point with a matching id gets
            // its position rewritten.
            for(int i = 0; i < event.getPointerCount(); i++) {
                int id = event.getPointerId(i);

                float x = event.getX(i);
                float y = event.getY(i);

                for(int j = 0; j < touchs.size(); j++) {
                    if(touchs.get(j).id == id) {
                        TouchInfo touchInfo = touchs.get(j);

                        // Positions are fractions of the view size: x = 540 on a 1080-wide view
                        // gives 0.5.
                        touchInfo.x = x / width;
                        touchInfo.y = y / height;
                        synchronized(touchs) {
                            touchs.set(j, touchInfo);
                        }
                    }
                }
            }
        }

        // Register new points
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
        {
            // The new pointer sits at getActionIndex; its id stays the same through later MOVE and
            // UP events, which is how the other branches find it.
            int pid = event.getPointerId(event.getActionIndex());

            float x = event.getX(event.getActionIndex());
            float y = event.getY(event.getActionIndex());


            synchronized(touchs) {
                touchs.add(new TouchInfo(pid, x / width, y / height));
            }
        }

        sendTouchs();
    }



    /**
     * Sends one pose per call over a new TCP socket, which try-with-resources closes after the
     * write.
     */
    public class SenderThread extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {

            sendingCoordinatesTrace.start();

            // ServerIP is resolved on every send; a resolve or connect failure is logged and the
            // pose dropped, while the flag below is still cleared.
            try (Socket s = new Socket(InetAddress.getByName(ServerIP), ServerPort)) {
                DataOutputStream dos = new DataOutputStream(s.getOutputStream());
                System.out.println("ipAddress " + ServerIP);
                // Only this JSON text is written, as UTF-8 with no length prefix or terminator, so
                // the socket closing ends the message.
                JSONObject json = new JSONObject();

                json.put("x", objects[0]);
                json.put("y", objects[1]);
                json.put("z", objects[2]);
                json.put("p", objects[3]);
                json.put("yaw", objects[4]);
                json.put("r", objects[5]);
                json.put("ww", objects[6]);

                dos.write(json.toString().getBytes(StandardCharsets.UTF_8));

                dos.flush();
                dos.close();
            } catch (Exception e) {
                Log.e(TAG, "SenderThread: ", e);
            }
            // Runs whether or not the send failed, so the pose timer can start the next send.
            isSendingPose = false;
            sendingCoordinatesTrace.stop();
            return null;
        }
    }
}
