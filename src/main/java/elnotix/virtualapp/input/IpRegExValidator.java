package elnotix.virtualapp.input;

import java.util.regex.Pattern;

/**
 * Checks that a text is a dotted IPv4 address whose four parts are 0 to 255.
 */
public class IpRegExValidator {
    private static final String PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile("^" + PART + "(\\." + PART + "){3}$");

    public static boolean validate(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
