/*
 * Provides an asynchronous reachability check and a static blocking probe, which IpClientScanner
 * also calls with its own timeout. isReachable runs the probe on the executor and posts a
 * ReachabilityState through the handler, so the callback runs on the handler's thread rather than
 * the executor's.
 */
package elnotix.virtualapp.network;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Executor;

/**
 * Checks on its executor whether a TCP connection to host:port can be opened, and hands the result
 * to the callback on the handler's thread.
 */
public class IpHostReacher {
    private static final int CONNECT_TIMEOUT_MS = 1500;

    private final Executor executor;
    private final Handler handler;

    public IpHostReacher(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    public void isReachable(String host, int port, Callback callback) {
        executor.execute(() -> {
            ReachabilityState state = canConnect(host, port, CONNECT_TIMEOUT_MS)
                    ? ReachabilityState.ESTABLISHED : ReachabilityState.NOT_REACHED;
            handler.post(() -> callback.onResult(state));
        });
    }

    /**
     * Returns true only when connect completes within timeoutMs. A refusal, a timeout, an
     * unresolvable host or an out-of-range port all give false instead of throwing.
     * try-with-resources closes the socket on every path.
     */
    static boolean canConnect(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public enum ReachabilityState {
        ESTABLISHED,
        NOT_REACHED
    }

    public interface Callback {
        void onResult(ReachabilityState reachabilityState);
    }
}
