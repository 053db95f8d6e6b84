/*
 * Asks a license server over TCP whether the project is eligible. On the executor it connects to
 * ip:port, writes a fixed JSON request, and reads text until the server ends the stream. The reply
 * is parsed with Gson, and the result is posted through the handler: Success for isEligible 10,
 * Fail for 20. Any other value, an empty or malformed reply, or an exception produces no callback.
 * Exceptions are logged and recorded with Crashlytics.
 */
package elnotix.virtualapp.verification;

import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public class LicenseVerifier {
    private static final String TAG = "LicenseVerifier";
    /**
     * isEligible values the server sends. Any other value, including 0, leads to no callback.
     */
    private static final int VALUE_ELIGIBLE = 10;
    private static final int VALUE_NOT_ELIGIBLE = 20;
    /**
     * Written once per connection. The reply must be the whole JSON text, followed by the server
     * closing its output.
     */
    private static final byte[] REQUEST_PLUGIN_CHECK_JSON_BYTES = "{\"codeRequest\":111}".getBytes(StandardCharsets.UTF_8);

    private final Executor executor;
    private Gson gson;
    private Handler mainThreadHandler;

    public LicenseVerifier(Executor executor, Handler mainThreadHandler) {
        this.executor = executor;
        this.mainThreadHandler = mainThreadHandler;
        gson = new Gson();
    }

    public void verify(String ip, int port, Callback callback) {
        executor.execute(() -> {
            Socket socket = null;
            OutputStream outputStream = null;
            DataOutputStream dataOutputStream = null;
            InputStream inputStream = null;

            try {
                InetAddress serverAddress = InetAddress.getByName(ip);
                socket = new Socket(serverAddress, port);
                outputStream = socket.getOutputStream();
                dataOutputStream = new DataOutputStream(outputStream);

                // request server send plugin check json
                dataOutputStream.write(REQUEST_PLUGIN_CHECK_JSON_BYTES);
                dataOutputStream.flush();

                inputStream = socket.getInputStream();
                // get server send string plugin check json
                String jsonResult = readSocket(inputStream);

                // after get server send string json we convert it to a object
                VerificationMetadata verificationMetadata = convertStringJson(jsonResult);

                // Gson leaves isEligible at 0 when the reply lacks that field, so such replies are
                // ignored here.
                if(verificationMetadata != null && verificationMetadata.getIsEligible() != 0 ){
                    if(verificationMetadata.getIsEligible() == VALUE_ELIGIBLE) {
                        notifyResult(callback, new VerificationResult.Success<>(verificationMetadata));
                    }
                    if(verificationMetadata.getIsEligible() == VALUE_NOT_ELIGIBLE) {
                        notifyResult(callback, new VerificationResult.Fail<>(verificationMetadata));
                    }
                }


            } catch (Exception exception) {
                Log.e(TAG, "verify: ", exception);
                FirebaseCrashlytics.getInstance().recordException(exception);
            } finally {
                // Closing a socket's stream closes the socket too, so the later closes have no
                // further effect.
                try {
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Null or empty text and malformed JSON all give null, which verify treats as no result.
     */
    private VerificationMetadata convertStringJson(String jsonResult){
        if(jsonResult == null || jsonResult.isEmpty()) return null;

        try {
            VerificationMetadata verificationMetadata = gson.fromJson(jsonResult, VerificationMetadata.class);
            return verificationMetadata;
        } catch (JsonParseException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /***
     * Return result to main thread
     */
    private void notifyResult(Callback callback, VerificationResult<VerificationMetadata> result) {
        // The callback runs on the handler's thread, not on the executor's.
        mainThreadHandler.post(() -> callback.onResult(result));
    }

    /**
     * Reads one character at a time until end of stream, so it returns only after the server
     * closes its side. A read error returns whatever was read so far. Closing the reader also
     * closes the socket's input stream.
     */
    private String readSocket(InputStream socketInputStream) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader =
                     new BufferedReader(
                             new InputStreamReader(
                                     socketInputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
            int bytesRead;
            while ((bytesRead = reader.read()) != -1) {
                sb.append((char) bytesRead);
            }
        } catch (IOException ignored) {
        }
        return sb.toString();
    }

    public interface Callback {
        void onResult(VerificationResult<VerificationMetadata> result);
    }
}
