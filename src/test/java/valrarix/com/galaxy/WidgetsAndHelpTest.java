/*
 * Robolectric tests of the two home-screen widgets and the help screen's button. For each widget
 * provider, a widget is created through the shadow AppWidgetManager, its image must hold a
 * drawable, and a click must start MainActivity with action LAUNCH and the launchedWidget extra.
 * The help test starts HelpActivity repeatedly because its button picks a branch at random. It
 * collects the debug logs under the two tags after each click, and every run must match one of
 * three outcomes until all three have appeared.
 */
package valrarix.com.galaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Issue 7: the two home-screen widgets open the main screen, and the help screen's button logs as
 * its switch says.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAndHelpTest {

    @Test
    public void eachWidgetHoldsItsLayoutAndATapOpensTheMainScreen() {
        // Each widget is checked against its own layout and image id.
        tapOpensMainScreen(FlashlightWidget.class, R.layout.widget_layout_on, R.id.on_widget_image);
        tapOpensMainScreen(FlashlightWidgetRed.class, R.layout.widget_layout_on_red, R.id.on_widget_image_red);
    }

    @Test
    public void helpButtonLogsAnAnswerAndQuestionTheDefaultCaseOrNothing() {
        String[] questions = TestDevice.app().getResources().getStringArray(R.array.questions);
        String[] answers = TestDevice.app().getResources().getStringArray(R.array.answers);
        // The FAQ branch must log the first answer and then the first question, in that order.
        List<String> faq = Arrays.asList(answers[0], questions[0]);
        List<String> byDefault = Collections.singletonList("Default case");
        List<List<String>> seen = new ArrayList<>();
        // The three accepted outcomes: the FAQ pair, the single "Default case" line, or no log at
        // all.
        List<List<String>> all = Arrays.asList(faq, byDefault, Collections.emptyList());
        // Each start draws its branch at random: start until every outcome has been seen.
        for (int i = 0; i < 200 && !seen.containsAll(all); i++) {
            Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            // Clearing after setup keeps logs from creating the activity out of the comparison.
            ShadowLog.clear();
            help.findViewById(R.id.help_me).performClick();
            List<String> logged = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Only these two tags count, and each of their entries must be at DEBUG level.
                if (item.tag.equals("HelpMe") || item.tag.equals("FAQ_TAG")) {
                    assertEquals(Log.DEBUG, item.type);
                    logged.add(item.msg);
                }
            }
            // The logged list is the failure message, so an unexpected outcome shows what was
            // logged.
            assertTrue(logged.toString(), logged.isEmpty() || logged.equals(faq) || logged.equals(byDefault));
            // Repeats are harmless: containsAll only needs each outcome to be present once.
            seen.add(logged);
        }
        // Fails if some outcome never appeared in 200 starts.
        assertTrue(seen.containsAll(all));
    }

    private static void tapOpensMainScreen(Class<? extends AppWidgetProvider> provider, int layout, int image) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(TestDevice.app()));
        // Makes the shadow rebuild the widget's views on each update instead of reapplying changes
        // to old ones.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // createWidget gives a new widget id and has the provider update it with the given layout.
        int id = widgets.createWidget(provider, layout);
        View view = widgets.getViewFor(id).findViewById(image);
        // A null drawable would mean the provider's views did not set the image.
        assertNotNull(((ImageView) view).getDrawable());

        view.performClick();
        // Pops the next intent the application started, so a click that started nothing ends in a
        // NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LAUNCH", started.getAction());
        assertTrue(started.getBooleanExtra("launchedWidget", false));
    }
}
