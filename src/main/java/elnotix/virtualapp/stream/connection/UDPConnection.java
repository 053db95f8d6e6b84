/*
 * Binds a DatagramSocket on the given port when run, then starts a Reader on a second thread and
 * waits for it. The Reader's callbacks drive the connection state. The first datagram after a
 * disconnection marks the connection as connected and reports it, and every datagram records its
 * sender and is forwarded. A receive timeout while connected marks it disconnected. Outgoing
 * packets are framed little-endian and sent to the most recent sender, and close tears down the
 * reader and the socket.
 */
package elnotix.virtualapp.stream.connection;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import elnotix.virtualapp.Settings;

public class UDPConnection implements Runnable {

    private static final String TAG = "UDPConnection";
    protected DatagramSocket socket;
    protected int port;
    protected IOnEvent onEvent;
    /**
     * Every reply goes to this sender, and nothing can be sent before the first datagram sets it
     * and marks the connection connected.
     */
    protected volatile SocketAddress lastReceivedAddr;
    protected volatile boolean isConnected;
    private Reader reader;
    private Thread readerThread;

    UDPConnection(int port, IOnEvent onEvent){
        this.port = port;
        this.onEvent = onEvent;
        isConnected = false;
    }

    /**
     * Reports onDisconnected unconditionally, even after a timeout has already reported it.
     * Closing the socket makes the reader's blocked receive throw, which ends its loop.
     */
    public void close(){
        isConnected = false;
        if(readerThread != null)
            readerThread.interrupt();
        readerThread = null;
        reader = null;
        if(socket != null)
            socket.close();
        onEvent.onDisconnected();
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void run() {
        try {
            socket = new DatagramSocket(port);
            socket.setSoTimeout(Settings.UDP_TIMEOUT);
            // Requests a 655,360-byte (640*1024) OS receive buffer.
            socket.setReceiveBufferSize(640*1024);
            reader = new Reader(this, socket, new IOnReceiveEvent() {
                @Override
                public void onReceived(SocketAddress addr, ByteBuffer buffer) {
                    // The sender is recorded before the connected check, so the first reply
                    // already has a destination.
                    lastReceivedAddr = addr;
                    if(!isConnected){
                        isConnected = true;
                        onEvent.onConnected();
                    }
                    onEvent.onReceived(buffer);
                }
                @Override
                public void onTimeout() {
                    if(isConnected){
                        isConnected = false;
                        onEvent.onDisconnected();
                    }
                }
            });

            readerThread = new Thread(reader);
            readerThread.start();
            readerThread.join();
        } catch (SocketException | InterruptedException e) {
            Log.e(TAG, "run: ", e);
        }
    }

    public void send(final int action, final int frameId) {
        send(action, frameId, ByteBuffer.allocate(0));
    }

    /**
     * Example: 4 data bytes give a 13-byte packet (1 + 4 + 4 + 4). The action is cast to a byte,
     * so only its low 8 bits are sent. data must be array-backed, with its bytes starting at index
     * 0.
     */
    public void send(final int action, final int frameId, ByteBuffer data) {
        // ------------------------
        // [action: 1 byte][frameId: 4 bytes][bufferSize: 4 bytes][data: size]
        // ------------------------

        Trace sendBufferTrace = FirebasePerformance.startTrace("udp_send_buffer_trace");
        if(!isConnected){
            sendBufferTrace.stop();
            return;
        }
        try {
            ByteBuffer b = ByteBuffer.allocate(1 + 4 + 4 + data.limit());
            b.order(ByteOrder.LITTLE_ENDIAN);
            b.put((byte) action);
            b.putInt(frameId);
            b.putInt(data.limit());
            b.put(data.array(), 0, data.limit()); // put data
            DatagramPacket p = new DatagramPacket(b.array(), b.limit(), lastReceivedAddr); // address port = most recent received address port
            socket.send(p);
        } catch (IOException e) {
            Log.e(TAG, "send: ", e);
        }
        sendBufferTrace.stop();
    }

    public interface IOnReceiveEvent {
        void onReceived(SocketAddress addr, ByteBuffer buffer);
        void onTimeout();
    }
    /**
     * Reuses one packet and its array for every receive, so each ByteBuffer it passes on is valid
     * only until the callback returns. Communication copies the bytes synchronously before that.
     */
    class Reader implements Runnable {

        protected UDPConnection context;
        protected DatagramSocket socket;
        protected DatagramPacket packet;
        protected IOnReceiveEvent onReceived;

        Reader(UDPConnection context, DatagramSocket socket, IOnReceiveEvent onReceived){
            this.socket = socket;
            this.onReceived = onReceived;
            this.context = context;

            packet = new DatagramPacket(new byte[Settings.MAX_UDP_PACKET_LENGTH], Settings.MAX_UDP_PACKET_LENGTH);
        }

        @Override
        public void run() {
            // A timeout only reports the disconnection: the reader keeps waiting for the next
            // packet until the socket is closed.
            while (true) {
                try {
                    socket.receive(packet);
                    // Only the received length is wrapped, and DatagramSocket truncates datagrams
                    // longer than MAX_UDP_PACKET_LENGTH.
                    onReceived.onReceived(packet.getSocketAddress(), ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
                } catch (SocketTimeoutException timeout) {
                    onReceived.onTimeout();
                    Log.e(TAG, "Socket reader: ", timeout);
                } catch (IOException e) {
                    Log.e(TAG, "Socket reader: ", e);
                    return;
                }
            }
        }
    }

    public interface IOnEvent{
        void onConnected();
        void onDisconnected();
        void onReceived(ByteBuffer buffer);
    }
}
