package elnotix.virtualapp.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The phone's address on Wi-Fi, read from WifiManager. MyApplication hands it the application
 * context through init.
 */
public class NetworkUtils {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Dotted IPv4 text, or null when Wi-Fi has no address.
     */
    public static String getIPV4Address() {
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return ip == 0 ? null : Formatter.formatIpAddress(ip);
    }
}
