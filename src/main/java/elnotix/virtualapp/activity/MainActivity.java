/*
 * Lets the user enter or discover a server IP address and port, pick an interaction mode, and open
 * a streaming screen once that host answers. The Auto IP button runs IpClientScanner from the
 * device's IPv4 address on a background thread and fills in the first address it finds. The
 * Connect button validates both fields and asks the shared IpHostReacher whether the host and port
 * answer. On success it starts license verification and the stream activity at the same time. A
 * failed verification shows a blocking dialog and sends the finish_activity broadcast that
 * RemoteStreamActivity listens for. The last IP and port are saved on launch and read back in
 * onCreate, and the first run also opens the onboarding screen.
 */
package elnotix.virtualapp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import elnotix.virtualapp.MyApplication;
import elnotix.virtualapp.R;
import elnotix.virtualapp.input.IpRegExValidator;
import elnotix.virtualapp.network.IpClientScanner;
import elnotix.virtualapp.network.IpHostReacher;
import elnotix.virtualapp.network.NetworkUtils;
import elnotix.virtualapp.preference.PreferenceEnum;
import elnotix.virtualapp.preference.PreferenceUtils;
import elnotix.virtualapp.verification.LicenseVerifier;
import elnotix.virtualapp.verification.VerificationMetadata;
import elnotix.virtualapp.verification.VerificationResult;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.redmadrobot.inputmask.IpMaskedTextChangedListener;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private static final String DEFAULT_IP_ADDRESS = "";
    /**
     * Serves as the port field's initial value when nothing is saved, and as parsePort's fallback
     * when the port text is not a number.
     */
    private static final String DEFAULT_PORT = "7777";
    /**
     * Opened both by the "not yet connected" link and by the positive button of the verification
     * dialog.
     */
    private static final String URL_ELNOTIX_WEBSITE = "https://studio.example/virtual-camera-virtual-joystick/";
    /**
     * The preference is absent until the first onCreate stores true, so onboarding opens only on
     * the very first launch.
     */
    private static final String KEY_PREF_IS_FIRST_LAUNCH = "KEY_PREF_IS_FIRST_LAUNCH";

    private EditText edIPaddress;
    private EditText edPort;
    /**
     * Virtual camera mode applies until a radio button changes it.
     */
    private int selectedInteractionMode = RemoteStreamActivity.VIRTUAL_CAMERA_MODE;
    /**
     * Extras keys read by the stream activity in its onCreate. EXTRA_SERVER_PORT carries an int,
     * EXTRA_IS_REMOTE a boolean and EXTRA_INTERACTION_MODE one of the RemoteStreamActivity mode
     * constants.
     */
    public static final String EXTRA_IS_REMOTE = "IsRemote";
    public static final String EXTRA_SERVER_IP = "ServerIP";
    public static final String EXTRA_SERVER_PORT = "ServerPort";
    public static final String EXTRA_INTERACTION_MODE = "InteractionMode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        edIPaddress = findViewById(R.id.edIPaddress);
        edPort = findViewById(R.id.edPort);
        RadioButton rbJoystick = findViewById(R.id.rb_joystick);
        Button btnAutoIp = findViewById(R.id.btn_auto_ip);
        CheckBox cbIsRemote = findViewById(R.id.cb_is_remote);
        Button btnConn = findViewById(R.id.button_conn);
        TextView tvNotYetConnected = findViewById(R.id.tv_not_yet_connected);
        ProgressBar progressBar = findViewById(R.id.pb_auto_ip);

        TextInputLayout tILIPaddress = findViewById(R.id.textInputLayoutIpAddress);
        TextInputLayout tILPort = findViewById(R.id.textInputLayoutPort);

        tvNotYetConnected.setOnClickListener((clickedView) -> {
            MyApplication.getFATracker().get().logEvent("click_not_yet_connected", null);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_ELNOTIX_WEBSITE)));
        });

        IpMaskedTextChangedListener listener = new IpMaskedTextChangedListener(edIPaddress);
        edIPaddress.addTextChangedListener(listener);
        edIPaddress.setOnFocusChangeListener(listener);
        // Returning false leaves the editor action's default handling in place. Validation here
        // only sets or clears the error shown on the layout.
        edIPaddress.setOnEditorActionListener((v, actionId, event) -> {
            this.validateIpAddress(tILIPaddress);
            return false;
        });
        edPort.setOnEditorActionListener((v, actionId, event) -> {
            this.validateIpPort(tILPort);
            return false;
        });

        // Restores the host and port that launchStreamActivity saved on the last successful
        // connect. With no saved port the field shows DEFAULT_PORT.
        edIPaddress.setText(PreferenceUtils.getFromPrefs(this, PreferenceEnum.IP.getValue(), DEFAULT_IP_ADDRESS));
        edPort.setText(PreferenceUtils.getFromPrefs(this, PreferenceEnum.PORT.getValue(), DEFAULT_PORT));

        // One reacher per activity instance, reused by every Connect click. It gets a single
        // worker thread and a Handler on the main looper, and its callback below updates views
        // directly.
        IpHostReacher reacher = new IpHostReacher(Executors.newFixedThreadPool(1), new Handler(Looper.getMainLooper()));

        btnAutoIp.setOnClickListener((view) -> {
            // The button stays disabled and the spinner visible until the UI block at the end of
            // the scan thread resets them, so scans cannot overlap.
            btnAutoIp.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            MyApplication.getFATracker().get().logEvent("click_auto_ip_btn", null);

            new Thread(() -> {
                String ip = "";
                try {
                    // The port text is parsed first, so an empty or non-numeric field scans with
                    // port 7777.
                    ip = runServerHostDiscoveryBy(parsePort(edPort.getText().toString()));
                } catch (Exception e) {
                    // On failure the exception is recorded with Crashlytics and a toast is shown.
                    // ip stays empty, so the UI block that follows still runs but only resets the
                    // spinner and the button.
                    this.runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnAutoIp.setEnabled(true);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(this, R.string.toast_ip_not_found_scanner, Toast.LENGTH_SHORT).show();
                    });
                }

                String finalIp = ip;
                this.runOnUiThread(() -> {
                    // The isDestroyed check stops a scan that finishes after the activity is gone
                    // from writing into its views. An empty result leaves the typed address
                    // unchanged.
                    if (!finalIp.isEmpty() && edIPaddress != null && progressBar != null && btnAutoIp != null && !isDestroyed()) {
                        edIPaddress.setText(finalIp);
                        tILIPaddress.setError("");
                    }

                    progressBar.setVisibility(View.GONE);
                    btnAutoIp.setEnabled(true);
                });
            }).start();
        });

        btnConn.setOnClickListener((view) -> {
            // Both validators return true when their field is invalid, so each line ends the click
            // after its error is shown. The address is checked before the port.
            if (this.validateIpAddress(tILIPaddress)) return;
            if (this.validateIpPort(tILPort)) return;

            boolean isRemote = cbIsRemote.isChecked();
            String host = edIPaddress.getText().toString();
            // Validation has only proved the port text is non-empty, so parsePort still maps
            // non-numeric text to the default port.
            int port = parsePort(edPort.getText().toString());
            Bundle bundle = new Bundle();
            bundle.putString("host_ip", host);
            bundle.putLong("host_port", port);
            bundle.putBoolean("host_is_remote", isRemote);
            MyApplication.getFATracker().get().logEvent("click_connect_btn", bundle);

            // A new verifier, with its own single-thread executor, is built on every click, before
            // reachability is known.
            LicenseVerifier licenseVerifier = new LicenseVerifier(Executors.newSingleThreadExecutor(), new Handler(Looper.getMainLooper()));
            reacher.isReachable(host, port, (reachabilityState) -> {
                if (tILIPaddress != null) {
                    // On ESTABLISHED, verification is started and the stream activity is launched
                    // at once, without waiting for the verification result. A later failure acts
                    // through the dialog and broadcast in verifyLicense. Reachability states other
                    // than the two checked here change nothing.
                    if (reachabilityState == IpHostReacher.ReachabilityState.ESTABLISHED) {
                        tILIPaddress.setError("");
                        this.verifyLicense(licenseVerifier, host, port, isRemote);
                        launchStreamActivity(host, String.valueOf(port), isRemote);
                    } else if (reachabilityState == IpHostReacher.ReachabilityState.NOT_REACHED) {
                        tILIPaddress.setError(getString(R.string.field_error_host_port_not_reachable));
                        MyApplication.getFATracker().get().logEvent("host_port_not_reachable_event", null);
                    }
                }
            });
        });

        // Reads false when the key was never stored, which is only the case before the first
        // launch has saved it.
        boolean isAppFirstLaunched = PreferenceUtils.getFromPrefs(this, KEY_PREF_IS_FIRST_LAUNCH, false);

        // show onboarding only once
        if (!isAppFirstLaunched) {
            // The flag is saved before onboarding starts, so every later onCreate skips it, even
            // if onboarding is left early.
            PreferenceUtils.saveToPrefs(this, KEY_PREF_IS_FIRST_LAUNCH, true);

            Intent intent = new Intent(this, OnboardingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Runs asynchronously through the verifier. Either result sends the metadata to analytics, and
     * only a Fail result also blocks the user.
     */
    private void verifyLicense(LicenseVerifier licenseVerifier, String host, int port, boolean isRemote) {
        licenseVerifier.verify(host, port, (verificationResult) -> {
            if (verificationResult instanceof VerificationResult.Success) {
                VerificationResult.Success<VerificationMetadata> success = (VerificationResult.Success) verificationResult;
                VerificationMetadata verificationMetadata = success.data;
                this.sendVerificationMetadataAnalytics(verificationMetadata);
            }
            if (verificationResult instanceof VerificationResult.Fail) {
                VerificationResult.Fail<VerificationMetadata> fail = (VerificationResult.Fail) verificationResult;
                VerificationMetadata verificationMetadata = fail.data;
                this.sendVerificationMetadataAnalytics(verificationMetadata);
                // Failure shows a dialog that cannot be cancelled and broadcasts
                // action.broadcast.finish_activity. RemoteStreamActivity registers for that action
                // while it is resumed, which reaches the stream screen launched just before.
                this.showVerificationDialog();
                Intent intent = new Intent("action.broadcast.finish_activity");
                sendBroadcast(intent);
            }
        });
    }

    /**
     * The dialog has only a positive button and cannot be dismissed by back or outside taps.
     * Tapping the button logs an event and opens the website.
     */
    private void showVerificationDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_verification)
                .setCancelable(false)
                .setMessage(R.string.dialog_verification_message)
                .setPositiveButton(R.string.dialog_verification_positive_button_text, (dialog, which) -> {
                    MyApplication.getFATracker().get().logEvent("click_buy_update_dialog", null);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_ELNOTIX_WEBSITE)));
                })
                .create();

        alertDialog.show();
    }

    private void sendVerificationMetadataAnalytics(VerificationMetadata verificationMetadata) {
        Bundle bundle = new Bundle();
        // Every value is stored as a string, including the eligibility boolean, so the event
        // bundle has one type throughout.
        bundle.putString("is_eligible", String.valueOf(verificationMetadata.getIsEligible()));
        bundle.putString("engine_version", verificationMetadata.getEngineVersion());
        bundle.putString("plugin_version", verificationMetadata.getPluginVersion());
        bundle.putString("project_name", verificationMetadata.getProjectName());

        ArrayList<String> enabledPlugins = verificationMetadata.getEnabledPlugins();
        // A list of "A" and "B" becomes "A, B". A null or empty list becomes "none".
        String enabledPluginsStr = enabledPlugins != null && enabledPlugins.size() > 0 ? TextUtils.join(", ", enabledPlugins) : "none";
        bundle.putString("enabled_plugins", enabledPluginsStr);

        MyApplication.getFATracker().get().logEvent("verify_purchase_event", bundle);
    }

    /**
     * Returns true when the port field is empty, after showing the short "required" error.
     * Otherwise it clears the error and returns false.
     */
    private boolean validateIpPort(TextInputLayout textInputLayout) {
        if (edPort.getText().length() == 0) {
            textInputLayout.setError(getString(R.string.field_error_label_is_required_short));
            return true;
        }

        textInputLayout.setError("");
        return false;
    }

    /**
     * Empty text gets the "required" error before the format check runs, so IpRegExValidator only
     * ever sees non-empty input. The method returns true on either error and false after clearing
     * the error.
     */
    private boolean validateIpAddress(TextInputLayout textInputLayout) {
        if (edIPaddress.getText().length() == 0) {
            textInputLayout.setError(getString(R.string.field_error_label_is_required));
            return true;
        }
        if (!IpRegExValidator.validate(edIPaddress.getText().toString())) {
            textInputLayout.setError(getString(R.string.field_error_label_incorrect_ip_format));
            return true;
        }

        textInputLayout.setError("");
        return false;
    }

    /**
     * Saves host and port as the next defaults, then picks RemoteStreamActivity when isRemote is
     * true and LocalStreamActivity otherwise. The port arrives as text and is parsed back to an
     * int; this succeeds because the caller built that text from parsePort's result.
     */
    private void launchStreamActivity(String host, String port, boolean isRemote) {
        Intent intent = new Intent(MainActivity.this, RemoteStreamActivity.class);

        PreferenceUtils.saveToPrefs(this, PreferenceEnum.IP.getValue(), host);
        PreferenceUtils.saveToPrefs(MainActivity.this, PreferenceEnum.PORT.getValue(), port);

        if (!isRemote) {
            intent = new Intent(MainActivity.this, LocalStreamActivity.class);
        }
        intent.putExtra(EXTRA_SERVER_IP, host);
        intent.putExtra(EXTRA_SERVER_PORT, Integer.parseInt(port));
        // The mode last set by onRadioButtonClicked, or virtual camera mode if no radio button was
        // clicked.
        intent.putExtra(EXTRA_INTERACTION_MODE, selectedInteractionMode);
        intent.putExtra(EXTRA_IS_REMOTE, isRemote);
        startActivity(intent);
    }

    /**
     * Integer.parseInt rejects empty, non-numeric or out-of-int-range text, and each of those maps
     * to DEFAULT_PORT. For example, "" and "abc" give 7777, while "8080" gives 8080.
     */
    private int parsePort(String portStr) {
        int port;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException ex) {
            port = Integer.parseInt(DEFAULT_PORT);
        }
        return port;
    }

    /**
     * The view must be a RadioButton because of the cast. The mode changes only when the clicked
     * button is checked, but the analytics event names that button either way. Any other view id
     * logs an empty bundle.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        Bundle bundle = new Bundle();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.rb_joystick:
                if (checked)
                    selectedInteractionMode = RemoteStreamActivity.JOYSTICK_MODE;
                bundle.putString("launch_mode_name", "JOYSTICK_MODE");
                break;
            case R.id.rb_virtual_camera:
                if (checked)
                    selectedInteractionMode = RemoteStreamActivity.VIRTUAL_CAMERA_MODE;
                bundle.putString("launch_mode_name", "VIRTUAL_CAMERA_MODE");
                break;
        }

        MyApplication.getFATracker().get().logEvent("click_launch_mode_btn", bundle);
    }

    /**
     * Runs on the scan thread and returns the first candidate from IpClientScanner, or an empty
     * string when the scan yields null or an empty list. Exceptions from the scan propagate to the
     * caller's catch block.
     */
    private String runServerHostDiscoveryBy(int port) {
        ArrayList<String> candidates = new IpClientScanner(NetworkUtils.getIPV4Address(), port).scan();
        return candidates != null && candidates.size() > 0 ? candidates.get(0) : "";
    }
}
