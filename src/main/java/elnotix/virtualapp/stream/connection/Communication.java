/*
 * Receives UDP datagrams through a UDPConnection that runs on its own thread. Each datagram is
 * copied into one shared ByteBuffer and split into little-endian [action][size][data] messages. A
 * CLOSE message shuts the connection down, SYNC is ignored, and every other action goes to the
 * IOnEvent listener. Connect and disconnect events are reposted to the main looper before reaching
 * the listener. Outgoing data is handed to UDPConnection on an AsyncTask, and only while
 * connected.
 */
package elnotix.virtualapp.stream.connection;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import elnotix.virtualapp.Settings;
import elnotix.virtualapp.stream.Actions;

public class Communication {
    private UDPConnection udp;
    private boolean isConnected;
    /**
     * Holds the current datagram's bytes between index 0 and limit. Capacity is 2000*1024 =
     * 2,048,000 bytes, and limit 0 means nothing is pending.
     */
    private ByteBuffer buffer;
    private final Thread internalThread;
    private IOnEvent onEvent;

    public Communication(IOnEvent onEvent) {
        this.onEvent = onEvent;

        buffer = ByteBuffer.allocate(2000*1024);
        ((Buffer) buffer).limit(0);

        udp = new UDPConnection(Settings.UDP_PORT, new UDPConnection.IOnEvent() {
            @Override
            public void onConnected() {
                Communication.this.onUDPConnected();
            }
            @Override
            public void onDisconnected() {
                Communication.this.onUDPDisconnected();
            }
            @Override
            public void onReceived(ByteBuffer buffer) {
                Communication.this.onUDPReceived(buffer);
            }
        });

        // Runs UDPConnection.run, which binds the socket and then blocks joining its reader
        // thread, so interrupting this thread in close ends that wait.
        internalThread = new Thread(udp);
        internalThread.start();
    }
    /**
     * Called by users and also by a CLOSE message on the reader thread. udp.close reports a
     * disconnection, which reaches onEvent through the main looper.
     */
    public void close(){
        isConnected = false;
        internalThread.interrupt();
        udp.close();
    }
    public boolean isConnected(){
        return isConnected;
    }
    /**
     * Runs on the UDP reader thread, so onEvent.onAction is called there directly, unlike the
     * connection events, which are posted to the main looper.
     */
    public void onAction(int action, ByteBuffer b){
        // proxy method
        switch (action){
            case Actions.CLOSE: close(); break;
            case Actions.SYNC: break;
            default:
                onEvent.onAction(action, b);
        }
    }
    /*
    * UDP Events
    * */
    public void onUDPConnected(){
        isConnected = true;
        ((Buffer) buffer).limit(0);

        new Handler(Looper.getMainLooper()).post(()->{
            onEvent.onConnected();
        });
    }
    public void onUDPDisconnected(){
        isConnected = false;
        ((Buffer) buffer).limit(0);

        new Handler(Looper.getMainLooper()).post(()->{
            onEvent.onDisconnected();
        });
    }
    /**
     * Each datagram replaces the buffer contents from index 0 instead of appending to them. Every
     * complete message in it is then dispatched before this method returns.
     */
    public void onUDPReceived(ByteBuffer b){
        Trace receiveBufferTrace = FirebasePerformance.startTrace("udp_processed_buffer_trace");
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(b.limit());
        buffer.put(b.array(), 0, b.limit());

        processBuffer();
        receiveBufferTrace.stop();
    }
    /**
     * Example: a 20-byte datagram holds header (action 3, size 4), 4 data bytes, then a header
     * with size 0. The first pass dispatches action 3 and shifts 8 bytes to the front. The second
     * pass dispatches the empty message, leaves 0 bytes and exits.
     */
    protected boolean processBuffer(){
        // ------------------------
        // [action: 4 bytes][size: 4 bytes][data: size]
        // ------------------------

        ((Buffer) buffer).position(0);
        if(buffer.remaining() < 8){
            ((Buffer) buffer).position(buffer.limit());
            return true;
        }
        // process data
        boolean hasMessage;
        do{
            hasMessage = false;
            ((Buffer) buffer).position(0);
            int action = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
            int size = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();

            // A negative size stops parsing at once and returns false, without moving the position
            // to the limit.
            if(size < 0){
                return false;
            }
            // If the declared data is not all present, hasMessage stays false and the loop ends
            // with the partial message left in place.
            if(buffer.remaining() >= size){
                byte[] data = new byte[size];
                buffer.get(data, 0, size);
                onAction(action, ByteBuffer.wrap(data, 0, size));

                // skipping data
                int pos = buffer.position();
                int remaining = buffer.remaining();
                ((Buffer) buffer).position(0);
                // Moves the unread bytes to index 0 so the next header is always read from the
                // start.
                buffer.put(buffer.array(), pos, remaining);
                ((Buffer) buffer).limit(remaining);
                ((Buffer) buffer).position(0);

                // checking if still exists a message
                if(buffer.remaining() >= 8){
                    hasMessage = true;
                }
            }
        }while (hasMessage);

        ((Buffer) buffer).position(buffer.limit());
        return true;
    }
    /**
     * Silently dropped while not connected. Otherwise the datagram is sent from an AsyncTask,
     * keeping socket I/O off the calling thread.
     */
    public void send(final int action, final ByteBuffer byteBuffer){
        if(!isConnected)
            return;

        new AsyncTask<ByteBuffer, Void, Void>() {
            @Override
            protected Void doInBackground(ByteBuffer... b) {
                udp.send(0, action, byteBuffer);
                return null;
            }
        }.execute(byteBuffer);
    }

    public interface IOnEvent {
        void onAction(int action, ByteBuffer buffer);
        void onConnected();
        void onDisconnected();
    }
}
