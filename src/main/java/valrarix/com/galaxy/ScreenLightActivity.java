/*
 * Turns the screen into a light: the picked color fills screenView, and window brightness is
 * forced to full while the activity is visible. A tap on the screen or on the controls button
 * flips the controls panel and back button, and the panel's visibility is the only toggle state.
 * Back shows a loaded interstitial instead of leaving, and the ad loader's onExit finishes the
 * activity.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ScreenLightActivity extends Activity {

    private RelativeLayout screenView;
    private ColorPickerView colorPicker;
    private RelativeLayout controlsPanel;
    private ImageView controlsButton;
    private ImageView backButton;
    private SecondInterstitialAdLoader adManager;
    private FirebaseAnalytics analytics;

    private void hideControls() {
        // The views keep their layout space.
        this.controlsPanel.setVisibility(View.INVISIBLE);
        this.backButton.setVisibility(View.INVISIBLE);
        this.controlsButton.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.hide_button, null));
    }


    /**
     * Analytics is fetched on first use, and any failure is swallowed.
     */
    private void logEvent(String id, String key, String value) {
        try {
            if (this.analytics == null) {
                this.analytics = FirebaseAnalytics.getInstance(this);
            }
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            this.analytics.logEvent(id, bundle);
        } catch (Exception unused) {
        }
    }

    /**
     * A per-window override: values from 0 to 1 set the brightness, and -1 removes the override so
     * the system setting applies again.
     */
    private void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        getWindow().setAttributes(attributes);
    }

    private void showControls() {
        this.controlsPanel.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.VISIBLE);
        this.controlsButton.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.show_button, null));
    }

    @Override
    public void onBackPressed() {
        // When an ad is shown, leaving is left to the loader's onExit callback.
        if (this.adManager != null && this.adManager.isAdLoaded()) {
            logEvent("screen_ads_show", "ads_events", "ads_events");
            this.adManager.showIfPossible();
            return;
        }
        logEvent("screen_ads_not_ready", "ads_events", "ads_events");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_screen);

        this.colorPicker = findViewById(R.id.color_picker_view);
        this.screenView = findViewById(R.id.screen_view);
        this.controlsPanel = findViewById(R.id.controls_panel);
        this.controlsButton = findViewById(R.id.show_controls_button);
        this.backButton = findViewById(R.id.back_button_screen);
        this.screenView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Panel visibility is the toggle state, so the screen tap and the controls button
                // always agree.
                if (ScreenLightActivity.this.controlsPanel.getVisibility() == View.VISIBLE) {
                    ScreenLightActivity.this.hideControls();
                } else {
                    ScreenLightActivity.this.showControls();
                }
            }
        });
        this.colorPicker.addOnColorChangedListener(new OnColorChangedListener() {
            public void onColorChanged(int color) {
                Log.d("ScreenLightDebug", "onColorChanged()");
                // Each color change repaints the background at once.
                ScreenLightActivity.this.screenView.setBackgroundColor(color);
            }
        });
        this.controlsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (ScreenLightActivity.this.controlsPanel.getVisibility() == View.VISIBLE) {
                    ScreenLightActivity.this.hideControls();
                } else {
                    ScreenLightActivity.this.showControls();
                }
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Routed through onBackPressed so the on-screen back button gets the same ad
                // handling as the system back.
                ScreenLightActivity.this.onBackPressed();
            }
        });
        this.adManager = new SecondInterstitialAdLoader(this, new FinishCallback() {
            public void onReady() {
            }

            public void onFailed() {
            }

            public void onDismissed() {
            }

            public void onExit() {
                ScreenLightActivity.this.finish();
            }
        });
        // Requested at creation so an ad may be loaded by the time the user leaves.
        this.adManager.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume because onStop clears it.
        setScreenBrightness(1.0f);
    }

    @Override
    protected void onStop() {
        // Cleared in onStop, not onPause, so the light stays at full brightness while the screen
        // is only partly covered.
        setScreenBrightness(-1.0f);
        super.onStop();
    }
}
