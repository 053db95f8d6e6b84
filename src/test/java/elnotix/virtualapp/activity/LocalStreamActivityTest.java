/*
 * Robolectric tests for LocalStreamActivity. It receives frames over UDP on the fixed port
 * Settings.UDP_PORT and replies with touch packets to whoever sent them. The DatagramSocket named
 * engine plays the sender: sendToApp writes [action][size][data] packets, and receiveTouches waits
 * for a reply with a given number of touches. LoopbackPlugin collects the pose messages. tearDown
 * sends action 0 and waits until the port can be bound again before destroying the activity,
 * because later tests need the same fixed port.
 */
package elnotix.virtualapp.activity;

import static elnotix.virtualapp.LoopbackPlugin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import elnotix.virtualapp.LoopbackPlugin;
import elnotix.virtualapp.R;
import elnotix.virtualapp.Settings;
import elnotix.virtualapp.render.GLRenderer;
import elnotix.virtualapp.view.GLSurfaceStreamView;

@RunWith(RobolectricTestRunner.class)
public class LocalStreamActivityTest {
    private LoopbackPlugin plugin;
    private DatagramSocket engine;
    private ActivityController<LocalStreamActivity> controller;

    @Before
    public void setUp() throws Exception {
        plugin = new LoopbackPlugin("");
        engine = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A 200 ms receive timeout lets receiveTouches recheck its five-second deadline between
        // packets.
        engine.setSoTimeout(200);
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that started the activity need the stream shut down. Action 0 makes the app
        // release its UDP port, as actionZeroClosesTheConnection checks.
        if (controller != null) {
            sendToApp(0, new byte[0]);
            waitFor(LocalStreamActivityTest::streamPortIsFree);
            controller.pause().destroy();
        }
        engine.close();
        plugin.close();
    }

    /** The intent that MainActivity builds for the local stream screen. */
    private LocalStreamActivity start(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalStreamActivity.class)
                .putExtra(MainActivity.EXTRA_SERVER_IP, "127.0.0.1")
                .putExtra(MainActivity.EXTRA_SERVER_PORT, plugin.port())
                .putExtra(MainActivity.EXTRA_INTERACTION_MODE, mode)
                .putExtra(MainActivity.EXTRA_IS_REMOTE, false);
        controller = Robolectric.buildActivity(LocalStreamActivity.class, intent).setup();
        return controller.get();
    }

    /** [action: int32 LE][size: int32 LE][data] to the app's UDP port. */
    private void sendToApp(int action, byte[] data) throws Exception {
        // For example, action 2 with a 5-byte payload makes 13 bytes: 02 00 00 00, then 05 00 00
        // 00, then the payload.
        ByteBuffer packet = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(action).putInt(data.length).put(data);
        // The buffer is never flipped, so limit() still equals the allocated size and the whole
        // packet is sent.
        engine.send(new DatagramPacket(packet.array(), packet.limit(),
                InetAddress.getByName("127.0.0.1"), Settings.UDP_PORT));
    }

    private static byte[] frame(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(7); // the code byte before the JPEG
        // A blank RGB image of the given size, encoded as JPEG; only its width and height are
        // checked later.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void framesAreDecodedForTheRendererAndCountedPerSecond() throws Exception {
        LocalStreamActivity activity = start(RemoteStreamActivity.VIRTUAL_CAMERA_MODE);
        GLSurfaceStreamView view = activity.findViewById(R.id.surface_stream_view);
        // A Mockito spy wraps the view's private renderer, so setImage calls can be verified while
        // the real renderer still runs.
        GLRenderer renderer = spy((GLRenderer) ReflectionHelpers.getField(view, "mRenderer"));
        ReflectionHelpers.setField(view, "mRenderer", renderer);
        TextView fps = activity.findViewById(R.id.tv_stream_fps);

        byte[] frame = frame(40, 30);
        // Sends a frame about every 50 ms, plus idling time, for 1.5 seconds, which is at most 30
        // frames.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            sendToApp(2, frame);
            // A condition that is already true makes waitFor idle the main looper once and return,
            // which delivers posted UI updates.
            waitFor(() -> true);
            Thread.sleep(50);
        }
        // At least 10 frames must reach the renderer as 40×30 bitmaps within five seconds, which
        // leaves room for lost packets.
        verify(renderer, timeout(5000).atLeast(10))
                .setImage(argThat(bitmap -> bitmap.getWidth() == 40 && bitmap.getHeight() == 30));
        waitFor(() -> fps.getText().toString().startsWith("Received Stream Frames RSF (per second): "));
        // Strips every non-digit, so "Received Stream Frames RSF (per second): 12" gives 12; the
        // label text holds no other digits.
        int counted = Integer.parseInt(fps.getText().toString().replaceAll("\\D+", ""));
        assertTrue("counted " + counted, counted >= 5);
    }

    @Test
    public void touchesGoBackToTheSenderRelativeToTheView() throws Exception {
        LocalStreamActivity activity = start(RemoteStreamActivity.VIRTUAL_CAMERA_MODE);
        View view = activity.findViewById(R.id.surface_stream_view);
        sendToApp(2, frame(8, 8));
        // The first frame tells the app where to reply. A packet with no touches shows that the
        // reply path works before the view size is read.
        receiveTouches(0);
        float w = view.getWidth();
        float h = view.getHeight();
        assertTrue(w > 0 && h > 0);

        // A first finger at half the width and a quarter of the height must come back as (0.5,
        // 0.25), its position divided by the view size.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2, h / 4));
        ByteBuffer one = receiveTouches(1);
        // Each touch takes 12 bytes: an int pointer id, then the x and y floats.
        assertEquals(0, one.getInt());
        assertEquals(0.5f, one.getFloat(), 1e-4);
        assertEquals(0.25f, one.getFloat(), 1e-4);

        // ACTION_POINTER_DOWN with index 1 in the pointer-index bits adds a second finger at (w/4,
        // h/2), expected back as id 1 at (0.25, 0.5).
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                w / 2, h / 4, w / 4, h / 2));
        ByteBuffer two = receiveTouches(2);
        // Skips the first 12-byte touch to read the second.
        two.position(12);
        assertEquals(1, two.getInt());
        assertEquals(0.25f, two.getFloat(), 1e-4);
        assertEquals(0.5f, two.getFloat(), 1e-4);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                w / 2, h / 4, w / 4, h / 2));
        // After pointer 1 lifts, one touch remains, and its id is still 0.
        assertEquals(0, receiveTouches(1).getInt());
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, w / 2, h / 4));
        // After ACTION_UP, the app goes back to sending packets with no touches.
        receiveTouches(0);
    }

    private static MotionEvent touch(int action, float... xy) {
        // Builds a multi-pointer event from x, y pairs; pointer ids are 0, 1 and so on, in
        // argument order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The touches of the first packet from the app that holds that many: [action byte][frame id][size][touches]. */
    private ByteBuffer receiveTouches(int count) throws Exception {
        // 1000 bytes hold up to 82 touches after the 9-byte header; a longer packet is cut off and
        // fails the size check.
        byte[] data = new byte[1000];
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                engine.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            // Skips the action byte and the 4-byte frame id to reach the size.
            buffer.position(5);
            int size = buffer.getInt();
            // The declared size must equal count × 12 and also the bytes actually received; for
            // example, two touches need 24 and 24. slice() starts the result at the first touch,
            // and its byte order is set again because a slice starts out big-endian.
            if (size == count * 12 && buffer.remaining() == size) return buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        }
        throw new AssertionError("no packet with " + count + " touches");
    }

    @Test
    public void actionZeroClosesTheConnection() throws Exception {
        start(RemoteStreamActivity.VIRTUAL_CAMERA_MODE);
        sendToApp(2, frame(8, 8));
        receiveTouches(0);
        // While the stream runs the app holds the UDP port, so binding it here fails.
        assertFalse(streamPortIsFree());

        sendToApp(0, new byte[0]);
        waitFor(LocalStreamActivityTest::streamPortIsFree);
    }

    @Test
    public void framesAreStillTakenAfterEightSecondsWithoutPackets() throws Exception {
        start(RemoteStreamActivity.VIRTUAL_CAMERA_MODE);
        Thread.sleep(8500); // longer than the socket's receive timeout
        sendToApp(2, frame(8, 8));
        // A reply here shows that the listener is still taking packets after that timeout has
        // passed without any.
        receiveTouches(0);
    }

    @Test
    public void pauseStopsTheTouchTimerAndFreesThePortAndResumeListensAgain() throws Exception {
        // Counted before the activity exists, so the final check can expect exactly one more timer
        // thread.
        long timers = timerThreads();
        start(RemoteStreamActivity.VIRTUAL_CAMERA_MODE);
        controller.pause();
        waitFor(LocalStreamActivityTest::streamPortIsFree);
        // After a pause, a resume, another pause and another resume, only one touch timer thread
        // may remain, so each pause must end its timer.
        controller.resume().pause().resume();
        waitFor(() -> timerThreads() == timers + 1);
        sendToApp(2, frame(8, 8));
        receiveTouches(0);
    }

    private static long timerThreads() {
        // Matches java.util.Timer's worker thread by class name, because that class is not public.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().equals("java.util.TimerThread")).count();
    }

    private static boolean streamPortIsFree() {
        // Binding the fixed port succeeds only when no socket holds it; try-with-resources closes
        // the test socket at once.
        try (DatagramSocket free = new DatagramSocket(Settings.UDP_PORT)) {
            return true;
        } catch (Exception inUse) {
            return false;
        }
    }

    @Test
    public void joystickModeShowsTheArSurfaceAndSendsAZeroPose() throws Exception {
        LocalStreamActivity activity = start(RemoteStreamActivity.JOYSTICK_MODE);
        // Joystick mode is expected to lock the screen to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("Joystick mode", ((TextView) activity.findViewById(R.id.tv_connection_status)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.surface_stream_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.surfaceview).getVisibility());

        // The first pose is expected to be all zeros, checked key by key with zero tolerance.
        JSONObject pose = new JSONObject(plugin.poses.poll(5, TimeUnit.SECONDS));
        for (String key : new String[]{"x", "y", "z", "p", "yaw", "r", "ww"}) {
            assertEquals(key, 0, pose.getDouble(key), 0);
        }
    }
}
