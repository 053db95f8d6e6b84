/*
 * Runs a loopback TCP server for the tests. An accept loop on a daemon thread hands each
 * connection to its own daemon thread. That thread reads one message: if the message contains
 * "codeRequest" it writes the licence reply back, and otherwise it queues the message on poses.
 * The reply is held until a test counts down licenceGate, or until ten seconds pass, so a test can
 * set up a screen before the reply arrives. close() ends the accept loop. waitFor is the shared
 * polling helper for conditions that depend on background threads and the main looper.
 */
package elnotix.virtualapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The plugin's TCP side for tests, on 127.0.0.1 only: answers a licence request with the given
 * reply once licenceGate is opened, and records every other message (the poses).
 */
public class LoopbackPlugin implements Closeable {
    private final ServerSocket server;
    private final String licenceReply;
    public final BlockingQueue<String> poses = new LinkedBlockingQueue<>();
    public final CountDownLatch licenceGate = new CountDownLatch(1);

    public LoopbackPlugin(String licenceReply) throws IOException {
        this.licenceReply = licenceReply;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve);
        // Daemon threads keep a blocked accept or read from holding the test JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        // After close() shuts the socket, accept throws, the exception is swallowed, and this
        // check ends the loop.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> handle(client));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(Socket client) {
        // Try-with-resources closes the connection after one message, so each request or pose
        // needs a connection of its own.
        try (Socket socket = client) {
            String message = readMessage(socket.getInputStream());
            if (message.contains("codeRequest")) {
                // The result of await is ignored: after ten seconds without a countDown, the reply
                // is still written.
                licenceGate.await(10, TimeUnit.SECONDS);
                socket.getOutputStream().write(licenceReply.getBytes(StandardCharsets.UTF_8));
            } else if (!message.isEmpty()) {
                poses.add(message);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** Up to the end of the stream or the first closing brace: the licence request leaves its stream open. */
    private static String readMessage(InputStream in) throws IOException {
        StringBuilder message = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            // Each byte is cast straight to a char, so only single-byte text arrives unchanged; a
            // multi-byte UTF-8 character would come out as several chars.
            message.append((char) c);
            if (c == '}') break;
        }
        return message.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time. For example, a condition that turns true on the third
        // pass returns after about two 20 ms sleeps plus the idling time.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling the shadowed main looper first runs callbacks that background threads have
            // posted, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
