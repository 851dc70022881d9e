package led;

import android.content.Context;

/**
 * Keeps one LedController for the whole app, bound to the application context.
 */
public class LedManager {
    private static LedController controller;

    public static synchronized LedController create(Context context) {
        if (controller == null) {
            controller = new LedController(context.getApplicationContext());
        }
        return controller;
    }

    public static synchronized void release() {
        if (controller != null) {
            controller.turnOff();
            controller = null;
        }
    }
}
