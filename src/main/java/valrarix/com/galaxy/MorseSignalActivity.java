/*
 * Plays typed text as Morse code through the camera light and beep sounds, and highlights progress
 * in both the plain text and its Morse form. The play button encodes the text into morseCode and
 * starts one AsyncTask worker, which repeats the message until running turns false or the task is
 * cancelled; stopSignal does both and turns the light off. The UI thread and the worker share
 * running, the sound and flash flags and ledController. ledController is created in onResume or
 * startSignal and released by onStop, onDestroy or the worker, depending on leavingScreen, running
 * and stoppedInBackground.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import led.LedController;
import led.LedManager;

public class MorseSignalActivity extends Activity {

    private EditText inputField;
    private TextView morseTextView;
    private TextView plainTextView;
    private ImageView playButton;
    private ImageView soundButton;
    private ImageView flashButton;

    /**
     * volatile because the UI thread clears it and the worker polls it before each repetition.
     */
    private volatile boolean running;
    /**
     * Only the latest worker is kept, and stopSignal cancels this one.
     */
    private AsyncTask<Void, Void, Void> signalTask;

    private LedController ledController;
    /**
     * The worker reads both flags at every Morse symbol, so a toggle during playback applies from
     * the next symbol.
     */
    private boolean soundEnabled;
    private boolean flashEnabled;
    /**
     * Set on back press so onStop keeps the controller; cleared in onResume.
     */
    private boolean leavingScreen;
    /**
     * Set in every onStop and cleared in onResume. A worker that ends while it is set releases the
     * controller.
     */
    private boolean stoppedInBackground;

    private InterstitialAdLoader adManager;
    /**
     * Encoded form of the whole text. It is written on the UI thread before the worker starts and
     * sliced by highlightMorseProgress.
     */
    private String morseCode;
    private FirebaseAnalytics analytics;

    private void showTypedProgress(final String textStart, final String textEnd) {
        // textStart includes the character being played, so it takes the first color as soon as it
        // starts.
        final String progressText = "<font color=#00b7d3>" + textStart + "</font>" +
                "<font color=#ff4444>" + textEnd + "</font>";
        // Called from the worker, so the view update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                plainTextView.setText(Html.fromHtml(progressText, Html.FROM_HTML_MODE_LEGACY));
            }
        });
    }

    private void stopSignal() {
        try {
            // running is cleared first so the loop ends even if cancel races with it. cancel(true)
            // interrupts the current sleep, which lands in the worker's InterruptedException
            // handler.
            running = false;
            if (signalTask != null && !signalTask.isCancelled()) {
                signalTask.cancel(true);
            }
            ledController.turnOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startSignal(final String text) {
        // Creates the controller if onStop left it null. If creation throws, it stays null.
        if (ledController == null) {
            Log.d("MorseDebug", "init LedController");
            try {
                ledController = LedManager.create(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set before the task is built so the worker's first loop check sees true.
        running = true;
        signalTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // repeat the whole message until stopped; a cancelled worker stops even when a new
                // one has set running again
                while (running && !isCancelled()) {
                    MediaPlayer beepLong = MediaPlayer.create(MorseSignalActivity.this, R.raw.beep_long);
                    MediaPlayer beepShort = MediaPlayer.create(MorseSignalActivity.this, R.raw.beep_short);
                    int progressIndex = 0;

                    // Index into morseCode: one step per Morse symbol, one after each letter and
                    // two per space, so the highlight keeps pace with the sound. Past morseCode's
                    // end, substring throws and the general catch ends playback.
                    int progressChar = 0;
                    try {
                        while (progressIndex < text.length()) {
                            // Example: for text "SOS" at index 1, textStart is "SO" and textEnd is
                            // "S".
                            String textStart = text.substring(0, progressIndex + 1);
                            String textEnd = text.substring(progressIndex + 1, text.length());
                            showTypedProgress(textStart, textEnd);

                            char symbol = text.charAt(progressIndex);
                            if (' ' == symbol) {
                                // A space skips two Morse positions and pauses 550 ms.
                                progressChar += 2;

                                Thread.sleep(550);
                            } else {
                                // Encodes one character at a time, so only that letter's symbols
                                // are walked here; the gap after it is counted separately below.
                                String morseCharacter = MorseEncoder.encode(String.valueOf(symbol)).trim();

                                for (int j = 0; j < morseCharacter.length(); j++) {
                                    progressChar++;
                                    // Advances before the symbol plays, so the colored part
                                    // includes the symbol now sounding.
                                    highlightMorseProgress(progressChar);

                                    char s = morseCharacter.charAt(j);
                                    if (s == '-') {
                                        // dah
                                        beepLong.seekTo(0);
                                        if (flashEnabled) {
                                            ledController.turnOn();
                                        }
                                        if (soundEnabled) {
                                            beepLong.start();
                                        }
                                        // A dah keeps the light on 330 ms and then dark 100 ms.
                                        // Example: a letter encoded as .- takes 130+100+330+100+50
                                        // = 710 ms.
                                        Thread.sleep(150 * 2 + 30);
                                        // Turned off even when flash is disabled, so switching
                                        // flash off mid-symbol never leaves the light lit.
                                        ledController.turnOff();
                                        Thread.sleep(100);

                                    } else if (s == '.') {
                                        // dit
                                        beepShort.seekTo(0);
                                        if (soundEnabled) {
                                            beepShort.start();
                                        }
                                        if (flashEnabled) {
                                            ledController.turnOn();
                                        }
                                        Thread.sleep(130);
                                        ledController.turnOff();
                                        Thread.sleep(100);

                                    } else if (s == ' ') {
                                        // pause
                                        Thread.sleep(50);
                                    }
                                }
                                // Gap after each letter, counted as one more Morse position.
                                Thread.sleep(50);
                                progressChar++;
                            }

                            progressIndex++;
                        }
                    } catch (InterruptedException e) {
                        Log.d("MorseDebug", "Process Interrupted");
                        // Ends the outer loop, so a stop request never starts another repetition.
                        // A cancelled worker leaves running to the next one.
                        if (!isCancelled()) {
                            running = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!isCancelled()) {
                            running = false;
                        }
                    } finally {
                        // Each repetition creates its own players, so it releases them here.
                        if (beepLong != null) {
                            beepLong.release();
                        }
                        if (beepShort != null) {
                            beepShort.release();
                        }
                    }

                    // Shows the highlight at the end of the pass, before the 100 ms gap between
                    // repetitions.
                    highlightMorseProgress(progressChar);
                    try {
                        // An interrupt here only prints the trace. The loop check then sees the
                        // cancelled flag and stops.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A cancelled worker leaves running alone because a newer worker may have set it.
                if (!isCancelled()) {
                    running = false;
                }

                // if stopped in background stop camera also
                if (stoppedInBackground) {
                    releaseLedController();
                    stoppedInBackground = false;
                }

                // Only a worker that ended on its own resets the icon. After a stop, the click
                // handler has already done so.
                if (!isCancelled()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            playButton.setImageDrawable(ResourcesCompat.getDrawable(MorseSignalActivity.this.getResources(), R.drawable.play_btn, null));
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * Drops the reference after releasing, so the next onResume or startSignal creates a new
     * controller.
     */
    private void releaseLedController() {
        if (ledController != null) {
            Log.d("MorseDebug", "Destroy LEDController()");
            LedManager.release();
            ledController = null;
        }
    }

    private static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Analytics is fetched on first use. Any logging failure is swallowed so it never blocks
     * navigation.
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
     * Splits morseCode at currentCharacter: 0 colors nothing, and morseCode.length() colors all of
     * it.
     */
    private void highlightMorseProgress(final int currentCharacter) {
        final String morseText = "<font color=#00b7d3>"
                + this.morseCode.substring(0, currentCharacter) +
                "</font><font color=#ff4444>" +
                this.morseCode.substring(currentCharacter, this.morseCode.length()) + "</font>";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                morseTextView.setText(Html.fromHtml(morseText, Html.FROM_HTML_MODE_LEGACY));
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d("MorseDebug", "onBackPressed()");
        stopSignal();
        // Set after stopping so onStop keeps the controller for the worker to release; onDestroy
        // releases it once nothing plays.
        leavingScreen = true;
        // When an ad is shown the screen stays open here. It finishes when the loader calls
        // onExit.
        if (adManager != null && adManager.isAdLoaded()) {
            logEvent("morse_ads_show", "ads_events", "ads_events");
            adManager.showIfPossible();
            return;
        } else {
            logEvent("morse_ads_not_ready", "ads_events", "ads_events");
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_morse);

        Log.d("FlashlightMain", "MorseActivity");

        inputField = findViewById(R.id.input_field);
        morseTextView = findViewById(R.id.morse_textview);
        plainTextView = findViewById(R.id.plain_text_textview);
        playButton = findViewById(R.id.play_btn);
        soundButton = findViewById(R.id.sound_btn);
        flashButton = findViewById(R.id.flashlight_image);

        // Flash defaults to on and sound to off. Only the off state changes an icon here.
        flashEnabled = FlashlightPrefs.getFlashlightPref(this, "MORSE_FLASH", true);
        soundEnabled = FlashlightPrefs.getFlashlightPref(this, "MORSE_SOUND", false);

        if (!flashEnabled) {
            flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.flashlight_button_off, null));
        }
        if (!soundEnabled) {
            soundButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sound_button_off, null));
        }

        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each toggle writes the preference, then the field the worker reads, then the
                // icon.
                if (flashEnabled) {
                    FlashlightPrefs.setFlashlightPref(MorseSignalActivity.this, "MORSE_FLASH",
                            false);
                    flashEnabled = false;
                    flashButton.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.flashlight_button_off, null));
                } else {
                    FlashlightPrefs.setFlashlightPref(MorseSignalActivity.this, "MORSE_FLASH",
                            true);
                    flashEnabled = true;
                    flashButton.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.flashlight_button_on, null));
                }
            }
        });

        soundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (soundEnabled) {
                    FlashlightPrefs.setFlashlightPref(MorseSignalActivity.this, "MORSE_SOUND",
                            false);
                    soundEnabled = false;
                    soundButton.setImageDrawable(
                            ResourcesCompat.getDrawable(getResources(), R.drawable.sound_button_off, null));
                } else {
                    FlashlightPrefs.setFlashlightPref(MorseSignalActivity.this, "MORSE_SOUND",
                            true);
                    soundEnabled = true;
                    soundButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.sound_button_on, null));
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap while playing stops instead of starting. The icon is reset here because a
                // stopped worker skips that step.
                if (running) {
                    stopSignal();
                    playButton.setImageDrawable(ResourcesCompat.getDrawable(MorseSignalActivity.this.getResources(), R.drawable.play_btn, null));
                    return;
                }

                // The trimmed text is what gets encoded and played. The untrimmed text is shown
                // only until the first progress update replaces it.
                String morseText = inputField.getText().toString().trim();
                MorseSignalActivity.hideKeyboard(MorseSignalActivity.this, playButton);
                morseCode = MorseEncoder.encode(morseText);

                plainTextView.setText(inputField.getText().toString());
                plainTextView.setMovementMethod(new ScrollingMovementMethod());

                try {
                    startSignal(morseText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even if startSignal threw.
                playButton.setImageDrawable(ResourcesCompat.getDrawable(MorseSignalActivity.this.getResources(), R.drawable.stop, null));
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's send key acts like the play button.
                if (actionId != EditorInfo.IME_ACTION_SEND) {
                    return false;
                }
                playButton.callOnClick();
                return true;
            }
        });

        inputField.requestFocus();

        // Only onExit acts, finishing the activity. This is how the screen closes after a
        // back-press ad.
        adManager = new InterstitialAdLoader(this, new FinishCallback() {
            public void onReady() {
            }

            public void onFailed() {
            }

            public void onDismissed() {
            }

            public void onExit() {
                MorseSignalActivity.this.finish();
            }
        });
        // Requested at creation so an ad may be ready by the time back is pressed.
        adManager.loadAd();
    }

    @Override
    protected void onDestroy() {
        Log.d("MorseDebug", "onDestroy()");
        // While playing, the controller stays alive because the running worker may still call it.
        // A stopped worker no longer needs it, so leaving releases it here.
        if (running) {
            Log.d("MorseDebug", "LED Controller Alive @ onDestroy()");
        } else {
            releaseLedController();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("MorseDebug", "onResume()");
        // Coming back cancels both leave markers, so the next onStop decides again.
        leavingScreen = false;
        stoppedInBackground = false;
        // Recreates the controller if onStop released it while the screen was away.
        if (ledController == null) {
            Log.d("MorseDebug", "init LedController");
            try {
                ledController = LedManager.create(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d("MorseDebug", "onStop()");
        // Keeps the controller while leaving by back or while playing; the worker or onDestroy
        // releases it later.
        if (leavingScreen || running) {
            Log.d("MorseDebug", "LED Controller Alive");
        } else {
            releaseLedController();
        }
        // Set after the decision above, so a worker still running releases the controller itself
        // when it ends.
        stoppedInBackground = true;
        super.onStop();
    }
}
