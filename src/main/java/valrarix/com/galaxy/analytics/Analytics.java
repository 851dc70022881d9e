/*
 * Application subclass that lazily creates one Google Analytics Tracker per TrackerType and caches
 * it in a map, so later calls return the same tracker.
 */
package valrarix.com.galaxy.analytics;

import android.app.Application;

import valrarix.com.galaxy.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics extends Application{

    public static int instanceCount = 0;


    HashMap<TrackerType, Tracker> mTrackers = new HashMap<>();
    /**
     * Synchronized so that concurrent first calls for one type create and store a single tracker.
     */
    public synchronized Tracker getTracker(TrackerType trackerType){
        if(!mTrackers.containsKey(trackerType)){

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            // APP_TRACKER is built from a property ID string; GLOBAL_TRACKER and every other type
            // are built from XML resources.
            if(trackerType == TrackerType.APP_TRACKER)
                t = analytics.newTracker("UA-XXXXXXXX-X");
            else if(trackerType == TrackerType.GLOBAL_TRACKER)
                t = analytics.newTracker(R.xml.global_tracker);
            else
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            mTrackers.put(trackerType,t);
        }
        return mTrackers.get(trackerType);
    }

    public enum TrackerType{
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER

    }
}
