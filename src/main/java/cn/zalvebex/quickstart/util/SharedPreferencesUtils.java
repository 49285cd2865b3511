/*
 * Reads and writes string and long values in one private preferences file shared by all four
 * methods. A null context turns writes into no-ops and reads into the given default value.
 */
package cn.zalvebex.quickstart.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    public static final String MOVIE_INFO_PREF_NAME = "movie_info_pref_name";


    public static void putMoviePrefStringKey(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(MOVIE_INFO_PREF_NAME, Context.MODE_PRIVATE);
            // commit writes synchronously on the calling thread and returns a success flag, which
            // is ignored here.
            sp.edit().putString(key, value).commit();
        }
    }

    public static String getMoviePrefStringValue(Context context, String key, String defaultValue) {
        String ret = defaultValue;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(MOVIE_INFO_PREF_NAME, Context.MODE_PRIVATE);
            ret = sp.getString(key, defaultValue);
        }
        return ret;
    }

    public static void putMoviePrefLongKey(Context context, String key, long value) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(MOVIE_INFO_PREF_NAME, Context.MODE_PRIVATE);
            sp.edit().putLong(key, value).commit();
        }
    }

    public static long getMoviePrefLongValue(Context context, String key, long defaultValue) {
        long ret = defaultValue;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(MOVIE_INFO_PREF_NAME, Context.MODE_PRIVATE);
            // getLong throws ClassCastException if the key holds a value of another type, such as
            // one stored through putMoviePrefStringKey.
            ret = sp.getLong(key, defaultValue);
        }
        return ret;
    }
}
