/*
 * Shows a two-page introduction in landscape through PaperOnboardingEngine, built from the list
 * that getDataForOnboarding returns. A page-change listener toggles a shared action button: on the
 * second page it links to the plugin's store page, and the Get Started button is made visible. Get
 * Started logs an analytics event and finishes this activity, returning to MainActivity, which
 * starts it on first launch.
 */
package elnotix.virtualapp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import elnotix.virtualapp.MyApplication;
import elnotix.virtualapp.R;

import com.ramotion.paperonboarding.PaperOnboardingEngine;
import com.ramotion.paperonboarding.PaperOnboardingPage;

import java.util.ArrayList;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Opened by the action button, which is only set up on the second onboarding page.
     */
    private static final String URL_UE_PLUGIN_PAGE = "https://www.unrealengine.com/marketplace/en-US/product/virtual-plugin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        Button btnGetStarted = findViewById(R.id.btn_get_started);
        btnGetStarted.setOnClickListener((clickedView) -> {
            MyApplication.getFATracker().get().logEvent("click_get_started", null);
            finish();
        });

        PaperOnboardingEngine engine = new PaperOnboardingEngine(
                findViewById(R.id.onboardingRootView),
                getDataForOnboarding(),
                getApplicationContext());

        // Page indices are positions in the list from getDataForOnboarding, so index 1 is scr2.
        // Adding or reordering pages changes which page shows the action button.
        engine.setOnChangeListener((oldElementIndex, newElementIndex) -> {
            Button btnSeeMorePlugin = findViewById(R.id.btn_onboarding_action);

            // Show "See More Plugin" button for ue plugin page only
            if (newElementIndex == 1) {
                btnSeeMorePlugin.setVisibility(View.VISIBLE);
                btnSeeMorePlugin.setText(R.string.btn_text_see_more_plugin);
                // A fresh listener is set each time page 1 is entered; setOnClickListener replaces
                // the previous one rather than adding another.
                btnSeeMorePlugin.setOnClickListener(clickedView -> {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_UE_PLUGIN_PAGE)));

                    MyApplication.getFATracker().get().logEvent("click_see_more_plugin", null);
                });
                // Nothing in this listener hides Get Started again, so once the second page has
                // been reached it stays visible on every page.
                btnGetStarted.setVisibility(View.VISIBLE);
            } else {
                btnSeeMorePlugin.setVisibility(View.GONE);
                btnSeeMorePlugin.setText("");
            }
        });
    }

    /**
     * The order of this list is the order in which the engine shows the pages and the order of
     * indices passed to the change listener. Both pages use the same active-circle drawable.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        PaperOnboardingPage scr1 = new PaperOnboardingPage(
                "Turn your device into a virtual joystick & camera",
                "It's used by designers and developers\n" +
                        "who create new game mechanics and work " +
                        "with models & game cameras.",
                Color.parseColor("#678FB4"),
                R.drawable.ic_camera,
                R.drawable.ic_onboarding_page_circle_active);

        PaperOnboardingPage scr2 = new PaperOnboardingPage(
                "Connect to Virtual Plugin for Unreal Engine 4",
                "To use any objects in the scene and " +
                        "move them in real-time in the game scene.",
                Color.parseColor("#B4AC65"),
                R.drawable.ic_plugin,
                R.drawable.ic_onboarding_page_circle_active);

        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);

        return elements;
    }
}
