/*
 * Validates the address and takes its first three octets. It then submits one connect probe per
 * host to a fixed pool of 64 threads and collects the results in host order, blocking on each
 * probe in turn. With a 500 ms timeout, 254 probes over 64 threads run in about four rounds, so a
 * scan where no host answers lasts up to roughly two seconds.
 */
package elnotix.virtualapp.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import elnotix.virtualapp.input.IpRegExValidator;

/**
 * Looks for hosts that accept a TCP connection on the port, among hosts 1 to 254 of the /24 that
 * holds the given IPv4 address.
 */
public class IpClientScanner {
    private static final int CONNECT_TIMEOUT_MS = 500;
    private static final int THREADS = 64;

    private final String ipv4;
    private final int port;

    public IpClientScanner(String ipv4, int port) {
        this.ipv4 = ipv4;
        this.port = port;
    }

    /**
     * Returns the addresses that accepted, in ascending order.
     */
    public ArrayList<String> scan() {
        if (!IpRegExValidator.validate(ipv4)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ipv4);
        }
        String prefix = ipv4.substring(0, ipv4.lastIndexOf('.') + 1);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<Boolean>> probes = new ArrayList<>();
            for (int host = 1; host <= 254; host++) {
                String address = prefix + host;
                probes.add(pool.submit(() -> IpHostReacher.canConnect(address, port, CONNECT_TIMEOUT_MS)));
            }
            ArrayList<String> found = new ArrayList<>();
            for (int host = 1; host <= 254; host++) {
                if (probes.get(host - 1).get()) {
                    found.add(prefix + host);
                }
            }
            return found;
        } catch (Exception e) {
            throw new IllegalStateException("Scan interrupted", e);
        } finally {
            pool.shutdownNow();
        }
    }
}
