/*
 * Static helpers that read and write single values in a named private SharedPreferences file,
 * chosen on each call by the prefs argument. Getters return the default when the key is absent.
 * Each setter opens an editor, puts one value and calls apply, which updates memory at once and
 * saves to disk in the background without reporting failure.
 */
package valrarix.com.galaxy;

import android.content.Context;
import android.content.SharedPreferences;

abstract class PrefsHelper {
    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type, so a
     * key must always be written with the matching setter.
     */
    static int getPrefInt(Context context, String prefs, String key, int defaultVal){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key,defaultVal);
    }

    static boolean getPrefBoolean(Context context,String prefs,String key,boolean defaultVal){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key,defaultVal);
    }

    /**
     * defaultVal may be null, and then an absent key yields null.
     */
    static String getPrefString(Context context,String prefs,String key,String defaultVal){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        return sharedPreferences.getString(key,defaultVal);
    }

    static void setPrefInt(Context context,String prefs,String key,int val){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt(key,val);
        editor.apply();
    }

    static void setPrefLong(Context context,String prefs,String key,long val){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putLong(key,val);
        editor.apply();
    }

    static void setPrefString(Context context,String prefs,String key,String val){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString(key,val);
        editor.apply();
    }

    static void setPrefBoolean(Context context,String prefs,String key,boolean val){
        SharedPreferences sharedPreferences=context.getSharedPreferences(prefs,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putBoolean(key,val);
        editor.apply();
    }
}
