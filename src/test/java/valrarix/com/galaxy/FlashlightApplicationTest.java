package valrarix.com.galaxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Lifecycling;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.SingleGeneratedAdapterObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * Issue 6: the app-open ad shown when the app comes back to the foreground. ProcessLifecycleOwner
 * is shared by every test's Application, so results are read from the app under test: its ad
 * manager's fields (nothing else tells this app's ad from another's) and, where no process event
 * is sent, its log.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightApplicationTest {
    private static final long FOUR_HOURS = 4 * 3600000L;

    private FlashlightApplication app;

    @Before
    public void setUp() {
        app = (FlashlightApplication) TestDevice.app();
    }

    @Test
    public void backInTheForegroundShowsTheLoadedAdOverTheActivityAndLoadsTheNext() throws Exception {
        assertTrue(Lifecycling.lifecycleEventObserver(app) instanceof SingleGeneratedAdapterObserver);
        Robolectric.buildActivity(HelpActivity.class).setup();
        app.loadAppOpenAd();
        shadowOf(getMainLooper()).idle();
        Object first = manager("ad");
        assertNotNull(first);

        backThenForeground();
        assertNull(manager("ad"));
        assertTrue((Boolean) manager("loading"));
        shadowOf(getMainLooper()).idle();
        assertNotNull(manager("ad"));
        assertNotSame(first, manager("ad"));
    }

    @Test
    public void noShowWithoutAnAdOrWithOneOlderThanFourHours() throws Exception {
        Robolectric.buildActivity(HelpActivity.class).setup();
        backThenForeground();
        shadowOf(getMainLooper()).idle();
        assertNull(manager("ad"));

        app.loadAppOpenAd();
        shadowOf(getMainLooper()).idle();
        Object stale = manager("ad");
        age(FOUR_HOURS);
        backThenForeground();
        assertSame(stale, manager("ad"));
        assertEquals(false, manager("loading"));
    }

    @Test
    public void loadsOnceWhileLoadingOrFreshAndAgainWhenStale() throws Exception {
        app.loadAppOpenAd();
        app.loadAppOpenAd();
        shadowOf(getMainLooper()).idle();
        app.loadAppOpenAd();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, loads());

        age(FOUR_HOURS - 60000);
        app.loadAppOpenAd();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, loads());

        age(60000);
        app.loadAppOpenAd();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, loads());
    }

    /** What the process owner's dispatcher sends when the last activity stops and one starts again. */
    private static void backThenForeground() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    private static long loads() {
        return ShadowLog.getLogsForTag("AppOpenAdManager").stream()
                .filter(log -> log.msg.equals("onAdLoaded.")).count();
    }

    private Object manager(String name) throws Exception {
        Object manager = TestDevice.field(app, "appOpenAdManager").get(app);
        return TestDevice.field(manager, name).get(manager);
    }

    /** loadTime comes from new Date(), which no test clock moves: the ad is made older by hand. */
    private void age(long millis) throws Exception {
        Object manager = TestDevice.field(app, "appOpenAdManager").get(app);
        Field loadTime = TestDevice.field(manager, "loadTime");
        loadTime.setLong(manager, loadTime.getLong(manager) - millis);
    }
}
