/*
 * Holds shared constants; LocalStreamActivity uses UPDATE_RATE and UPDATE_AR_CAMERA_POSITION_RATE
 * as timer periods in milliseconds.
 */
package elnotix.virtualapp;

public class Settings {
    public static final int UDP_PORT = 54232;
    public static final int MAX_UDP_PACKET_LENGTH = 500000;
    public static final int UPDATE_RATE = 16; // in milliseconds => about 60 times per second

    public static final int UPDATE_AR_CAMERA_POSITION_RATE = 33;
    public static final int UDP_TIMEOUT = 8000;
}
