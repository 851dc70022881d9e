/*
 * Reads and writes boolean flags in the private SharedPreferences file named FLASHLIGHT, fetching
 * the file by name on each call. Writes use apply, so later reads see them at once while the disk
 * save runs in the background.
 */
package valrarix.com.galaxy;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class FlashlightPrefs {
    public static boolean getFlashlightPref(Context context, String key, boolean defValue){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FLASHLIGHT", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void setFlashlightPref(Context context, String key, boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FLASHLIGHT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
