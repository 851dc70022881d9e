/*
 * Tests the Morse screen's encoder, its torch and beep playback, its flash and sound toggles and
 * its back button with interstitial ads. setUp routes torch changes and beep-player creations into
 * one ordered, synchronized log, worker, plus the list players, both of which the playback thread
 * writes while the test thread reads. Tests poll that log with waitFor, or wait for the playback
 * task with awaitPlaybackEnd, before asserting. highlights records how far each highlight reaches
 * in the morse and typed text views.
 */
package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import led.LedManager;

/** Issue 4: the Morse screen plays typed text on the torch and as beeps. */
@RunWith(RobolectricTestRunner.class)
public class MorseSignalActivityTest {
    /** What the playback thread does, in order: "on"/"off" torch changes, "new" beep players. */
    private final List<String> worker = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every shadow player created during a test, in creation order; iteration must hold its lock
     * because a synchronized list's iterator is not itself guarded.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        TestDevice.startProcess();
        TestDevice.withFlash();
        // Each media source reports a 100 ms duration and no preparation delay, so every beep
        // finishes quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Logging "new" into worker, not only into players, places each player creation in order
        // among the torch changes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            worker.add("new");
        });
        // Torch changes arrive through a Handler on the main looper, so they reach worker only
        // when that looper runs.
        TestDevice.cameras().registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                worker.add(enabled ? "on" : "off");
            }
        }, new Handler(getMainLooper()));
    }

    @After
    public void tearDown() {
        LedManager.release(); // the app keeps one controller per process; each test is a new one
    }

    @Test
    public void encoderGivesOnePiecePerCharacterThatPlaybackStepsThrough() {
        // Each letter's code ends in one space; a word break adds "/ ", and "?" has no code, so
        // "S?S" keeps only its trailing space and gives a double space.
        assertEquals("... --- ... ", MorseEncoder.encode("SOS"));
        assertEquals("... --- ... / ... --- ... ", MorseEncoder.encode("SOS sos"));
        assertEquals(".- --.. ----- ----. ", MorseEncoder.encode("Az09"));
        assertEquals("...  ... ", MorseEncoder.encode("S?S"));
        assertEquals("", MorseEncoder.encode(""));
        // playback's index: +1 per dot or dash, +1 after a letter, +2 for a space
        String text = "Hi 2?u";
        int index = 0;
        for (char c : text.toCharArray()) {
            index += c == ' ' ? 2 : MorseEncoder.encode(String.valueOf(c)).trim().length() + 1;
            // The running index must never pass the end of the encoded text, so each step stays
            // inside what playback walks.
            assertTrue(index <= MorseEncoder.encode(text).length());
        }
        assertEquals(MorseEncoder.encode(text).length(), index);
    }

    @Test
    public void playFlashesEachDotAndDashHighlightsAndRepeatsUntilStopped() throws Exception {
        MorseSignalActivity activity = Robolectric.buildActivity(MorseSignalActivity.class).setup().get();
        // The watchers are attached before any text is typed so that every highlight change is
        // caught.
        List<Integer> morse = highlights(activity.findViewById(R.id.morse_textview));
        List<Integer> typed = highlights(activity.findViewById(R.id.plain_text_textview));
        ((EditText) activity.findViewById(R.id.input_field)).setText("SOS");
        ImageView play = activity.findViewById(R.id.play_btn);
        play.performClick();
        assertEquals(R.drawable.stop, image(play));

        // Each round creates two players before flashing, so a third "new" means the first round
        // has fully played.
        waitFor(() -> Collections.frequency(worker, "new") >= 3); // the second round has begun
        // SOS has nine dots and dashes, and the torch goes on and then off for each of them before
        // round two creates its players.
        assertThat(String.join(",", worker), startsWith("new,new," + "on,off,".repeat(9) + "new"));
        // 1 to 3 cover the first S; the jump to 5 skips the space after it, and 12 spans the whole
        // encoded text.
        assertEquals(Arrays.asList(1, 2, 3, 5, 6, 7, 9, 10, 11, 12), morse.subList(0, 10));
        // The typed text is highlighted one letter per step, in time with the morse text.
        assertEquals(Arrays.asList(1, 2, 3), typed.subList(0, 3));
        assertEquals("... --- ... ", ((TextView) activity.findViewById(R.id.morse_textview)).getText().toString());

        // A second click stops playback: the torch is already off and the button shows play again,
        // before the task ends.
        play.performClick();
        assertFalse(TestDevice.torch());
        assertEquals(R.drawable.play_btn, image(play));
        awaitPlaybackEnd();
        assertFalse(TestDevice.torch());
        // Every player from both rounds must be in END, so no beep player outlives the playback.
        synchronized (players) {
            for (ShadowMediaPlayer player : players) { // each round's beeps are let go
                assertEquals(ShadowMediaPlayer.State.END, player.getState());
            }
        }
    }

    @Test
    public void soundBeepsShortForADotAndLongForADashWhileFlashOffKeepsTheTorchOff() throws Exception {
        // The preferences are written before the activity is built, because they are read when it
        // opens.
        FlashlightPrefs.setFlashlightPref(TestDevice.app(), "MORSE_FLASH", false);
        FlashlightPrefs.setFlashlightPref(TestDevice.app(), "MORSE_SOUND", true);
        MorseSignalActivity activity = Robolectric.buildActivity(MorseSignalActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.input_field);
        for (String letter : new String[] {"E", "T"}) {
            // Clearing players means started() sees only this letter's beeps.
            players.clear();
            input.setText(letter);
            // Sending from the keyboard starts playback just as the play button does.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            waitFor(() -> started(R.raw.beep_short).size() + started(R.raw.beep_long).size() > 0);
            // E is a single dot, so only the short beep plays; T is a single dash, so only the
            // long one does.
            assertEquals(letter.equals("E"), !started(R.raw.beep_short).isEmpty());
            assertEquals(letter.equals("T"), !started(R.raw.beep_long).isEmpty());
            // The play button is showing stop here, so clicking it ends playback before the next
            // letter.
            activity.findViewById(R.id.play_btn).performClick();
            awaitPlaybackEnd();
            // Dropping the "new" entries leaves only torch changes, and with flash off none may
            // remain.
            worker.removeAll(Collections.singleton("new"));
        }
        assertEquals(Collections.emptyList(), worker);
    }

    @Test
    public void flashAndSoundTogglesSwapTheirImagesAndAreRestoredOnTheNextOpen() {
        MorseSignalActivity first = Robolectric.buildActivity(MorseSignalActivity.class).setup().get();
        ImageView flash = first.findViewById(R.id.flashlight_image);
        ImageView sound = first.findViewById(R.id.sound_btn);
        // With no stored choice, flash starts on and sound starts off.
        assertEquals(R.drawable.flashlight_button_on, image(flash));
        assertEquals(R.drawable.sound_button_off, image(sound));
        flash.performClick();
        sound.performClick();
        assertEquals(R.drawable.flashlight_button_off, image(flash));
        assertEquals(R.drawable.sound_button_on, image(sound));

        // A fresh activity has to show the choices stored by the first one.
        MorseSignalActivity second = Robolectric.buildActivity(MorseSignalActivity.class).setup().get();
        flash = second.findViewById(R.id.flashlight_image);
        sound = second.findViewById(R.id.sound_btn);
        assertEquals(R.drawable.flashlight_button_off, image(flash));
        assertEquals(R.drawable.sound_button_on, image(sound));
        flash.performClick();
        sound.performClick();
        assertEquals(R.drawable.flashlight_button_on, image(flash));
        assertEquals(R.drawable.sound_button_off, image(sound));
        // Each read passes the opposite default, so it passes only when the value was really
        // stored.
        assertTrue(FlashlightPrefs.getFlashlightPref(TestDevice.app(), "MORSE_FLASH", false));
        assertFalse(FlashlightPrefs.getFlashlightPref(TestDevice.app(), "MORSE_SOUND", true));
    }

    @Test
    public void backStopsPlaybackAndShowsALoadedAdOrElseCloses() throws Exception {
        // visible() would idle the main looper, and the ad would load
        MorseSignalActivity withoutAd = Robolectric.buildActivity(MorseSignalActivity.class).create().start().resume().get();
        ((EditText) withoutAd.findViewById(R.id.input_field)).setText("SOS");
        // A sleep loop, unlike idling, leaves the main looper still, so the ad cannot load; it
        // ends at the first "on" or after 5 s.
        withoutAd.findViewById(R.id.play_btn).performClick();
        for (long end = System.currentTimeMillis() + 5000; !worker.contains("on") && System.currentTimeMillis() < end; ) {
            Thread.sleep(5); // the main looper stays still: the ad's load waits on it
        }
        // With no ad loaded, back has to close the screen directly.
        assertFalse(adLoader(withoutAd).isAdLoaded());
        withoutAd.onBackPressed();
        assertTrue(withoutAd.isFinishing());
        awaitPlaybackEnd();
        assertTrue(worker.contains("on"));
        assertFalse(TestDevice.torch());

        // setup() followed by an idle of the main looper lets the ad load before back is pressed.
        ActivityController<MorseSignalActivity> shown = Robolectric.buildActivity(MorseSignalActivity.class).setup();
        MorseSignalActivity withAd = shown.get();
        shadowOf(getMainLooper()).idle();
        InterstitialAdLoader ads = adLoader(withAd);
        assertTrue(ads.isAdLoaded());
        withAd.onBackPressed();
        // Back shows the loaded ad, and its dismissal leaves the loader no longer holding it.
        assertFalse(ads.isAdLoaded()); // shown, then dismissed
        assertTrue(withAd.isFinishing());
        shown.pause().stop().destroy();
        // After destroy, the activity's ledController field has been cleared.
        assertNull(TestDevice.field(withAd, "ledController").get(withAd)); // the camera is let go
    }

    @Test
    public void adLoaderSaysReadyOnceItHoldsTheAdThenExitAndDismissedWhenClosed() {
        MorseSignalActivity activity = Robolectric.buildActivity(MorseSignalActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        // A one-slot array lets the callbacks reach the loader that is still being constructed.
        InterstitialAdLoader[] loader = new InterstitialAdLoader[1];
        loader[0] = new InterstitialAdLoader(activity, new FinishCallback() {
            public void onDismissed() {
                events.add("dismissed " + loader[0].isAdLoaded());
            }

            public void onExit() {
                events.add("exit");
            }

            public void onFailed() {
                events.add("failed");
            }

            public void onReady() {
                events.add("ready " + loader[0].isAdLoaded());
            }
        });
        loader[0].loadAd();
        shadowOf(getMainLooper()).idle();
        // onReady fires exactly once, and only after the ad is held, since isAdLoaded is already
        // true inside it.
        assertEquals(Arrays.asList("ready true"), events);
        loader[0].showIfPossible();
        // Showing calls onExit first, then onDismissed, by which time the ad is no longer held.
        assertEquals(Arrays.asList("ready true", "exit", "dismissed false"), events);
    }

    private static InterstitialAdLoader adLoader(MorseSignalActivity activity) throws Exception {
        // Reads the activity's adManager field reflectively.
        return (InterstitialAdLoader) TestDevice.field(activity, "adManager").get(activity);
    }

    /**
     * Returns a snapshot of the players whose source is the given raw resource and that are
     * currently playing.
     */
    private List<ShadowMediaPlayer> started(int beep) {
        List<ShadowMediaPlayer> started = new ArrayList<>();
        synchronized (players) {
            for (ShadowMediaPlayer player : players) {
                if (player.getSourceResId() == beep && player.getState() == ShadowMediaPlayer.State.STARTED) {
                    started.add(player);
                }
            }
        }
        return started;
    }

    /** The playback task runs on AsyncTask's serial executor, so this runs once it has ended. */
    private static void awaitPlaybackEnd() throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        // The test fails if the serial executor has not reached the latch within 5 s.
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }

    private static int image(ImageView view) {
        // Gives the resource id the shown drawable was made from, so it can be compared with
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The lengths of the highlighted start that the view shows, one per change. */
    private static List<Integer> highlights(TextView view) {
        // The listener appends one entry per text change for each span of exactly that colour,
        // recording where it ends, which is the highlighted length.
        List<Integer> lengths = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                for (ForegroundColorSpan span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
                    if (span.getForegroundColor() == 0xff00b7d3) {
                        lengths.add(s.getSpanEnd(span));
                    }
                }
            }
        });
        return lengths;
    }

    private static void waitFor(BooleanSupplier done) {
        // The deadline is 10 s, and idling 20 ms between checks lets main-looper callbacks such as
        // torch changes land in worker.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestDevice.idle(20);
        }
    }
}
