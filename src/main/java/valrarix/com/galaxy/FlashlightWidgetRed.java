/*
 * Red-styled app widget provider. It acts like FlashlightWidget but uses the red layout, with its
 * red image as the tap target. Its tap intent is equal to the other provider's, so both get the
 * same PendingIntent.
 */
package valrarix.com.galaxy;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class FlashlightWidgetRed extends AppWidgetProvider {

    final String logTag = "Flashlight_widget_logs";

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");
    }

    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(logTag, "onEnabled");
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));
        // One RemoteViews serves all ids passed in, so every red widget instance is updated
        // identically.
        RemoteViews remoteViews =  new RemoteViews(context.getPackageName(), R.layout.widget_layout_on_red);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("launchedWidget", true);
        intent.setAction("LAUNCH");
        // Because request code 0 and an equal intent are used, this PendingIntent is the same
        // object the plain widget receives.
        remoteViews.setOnClickPendingIntent(R.id.on_widget_image_red,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
