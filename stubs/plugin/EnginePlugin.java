/*
 * Stand-in for the game-engine plugin that runs on the PC beside the app; the engine can't be had here. It plays the
 * PC side on this machine, as the app's code expects it, and no more:
 * - TCP on the port (127.0.0.1): a connection that sends nothing (a reachability probe or a scan) is closed; a licence
 *   request ({"codeRequest":111}) always gets a refusal ({"isEligible":20, ...}); any other JSON object is a camera
 *   pose and is printed as one line.
 * - UDP: sends frames to the app's host on port 54232 as [action 2: int32 LE][size: int32 LE][code byte, JPEG], a few
 *   per second, each JPEG made here and different from the last; prints each touch of the app's touch packets
 *   ([action byte][frame id: int32 LE][size: int32 LE][touches of id int32, x float32, y float32]); on exit it sends
 *   [action 0][size 0].
 *
 * Run: java stubs/plugin/EnginePlugin.java [tcpPort=7777] [appHost=127.0.0.1]
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class EnginePlugin {
    static final int APP_UDP_PORT = 54232;
    static final int ACTION_CLOSE = 0;
    static final int ACTION_COMPRESSED_IMAGE = 2;
    static final int FRAME_INTERVAL_MS = 200;
    static final Pattern LICENCE_REQUEST = Pattern.compile("\"codeRequest\"\\s*:\\s*111\\b");
    static final String REFUSAL = "{\"isEligible\":20,\"projectName\":\"EnginePluginStandIn\",\"engineVersion\":\"stand-in\","
            + "\"pluginVersion\":\"stand-in\",\"enabledPlugins\":[\"VirtualCamera\",\"VirtualJoystick\"]}";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        InetAddress appHost = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        InetAddress loopback = InetAddress.getLoopbackAddress();

        ServerSocket server = new ServerSocket(port, 50, loopback);
        DatagramSocket udp = new DatagramSocket(0, loopback);
        System.out.println("engine plugin stand-in: TCP " + loopback.getHostAddress() + ":" + port
                + ", frames to " + appHost.getHostAddress() + ":" + APP_UDP_PORT);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            send(udp, appHost, ACTION_CLOSE, new byte[0]);
            System.out.println("sent close");
        }));
        start(() -> readTouches(udp));
        start(() -> sendFrames(udp, appHost));
        while (true) {
            Socket client = server.accept();
            start(() -> handle(client));
        }
    }

    static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    static void handle(Socket client) {
        try (Socket socket = client) {
            String message = readObject(socket.getInputStream());
            if (message.isEmpty()) return;
            if (LICENCE_REQUEST.matcher(message).find()) {
                socket.getOutputStream().write(REFUSAL.getBytes(StandardCharsets.UTF_8));
                System.out.println("licence request: refused");
            } else {
                System.out.println("pose " + message);
            }
        } catch (IOException e) {
            System.out.println("connection: " + e.getMessage());
        }
    }

    /** Reads one JSON object: up to its closing brace (the licence request keeps its stream open) or the end. */
    static String readObject(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
            if (inString) {
                if (c == '\\') bytes.write(in.read());
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                break;
            }
        }
        return bytes.toString(StandardCharsets.UTF_8).trim();
    }

    static void sendFrames(DatagramSocket udp, InetAddress appHost) {
        for (int frame = 0; ; frame++) {
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(1); // the code byte before the JPEG
                ImageIO.write(image(frame), "jpg", data);
                send(udp, appHost, ACTION_COMPRESSED_IMAGE, data.toByteArray());
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (IOException | InterruptedException e) {
                System.out.println("frames stopped: " + e.getMessage());
                return;
            }
        }
    }

    /** A band of colour that moves across the image, and the frame number. */
    static BufferedImage image(int frame) {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((frame % 36) / 36f, 0.6f, 0.9f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.DARK_GRAY);
        g.fillRect((frame * 16) % 320, 0, 40, 180);
        g.setColor(Color.WHITE);
        g.drawString("frame " + frame, 10, 20);
        g.dispose();
        return image;
    }

    static void send(DatagramSocket udp, InetAddress host, int action, byte[] data) {
        ByteBuffer packet = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(action).putInt(data.length).put(data);
        try {
            udp.send(new DatagramPacket(packet.array(), packet.limit(), host, APP_UDP_PORT));
        } catch (IOException e) {
            System.out.println("send: " + e.getMessage());
        }
    }

    static void readTouches(DatagramSocket udp) {
        byte[] data = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(data, data.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.remaining() < 9) continue;
            int action = buffer.get();
            int frameId = buffer.getInt();
            int size = buffer.getInt();
            for (int i = 0; i < size / 12 && buffer.remaining() >= 12; i++) {
                System.out.printf("touch action=%d frameId=%d id=%d x=%.3f y=%.3f%n",
                        action, frameId, buffer.getInt(), buffer.getFloat(), buffer.getFloat());
            }
        }
    }
}
