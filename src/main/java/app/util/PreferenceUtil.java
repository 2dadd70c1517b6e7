package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public abstract class PreferenceUtil {

    /**
     * paramValue is both the default and the type selector: its runtime type picks the getter. Any
     * other type, including null, returns null. Mode 0 is MODE_PRIVATE.
     */
    public static Object getPreference(Context context, String preferenceKey, String key, Object paramValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceKey, 0);
        if (paramValue instanceof Integer) {
            return sharedPreferences.getInt(key, ((Integer) paramValue).intValue());
        }
        if (paramValue instanceof String) {
            String valueString = (String) paramValue;
            if (TextUtils.isEmpty(valueString)) {
                return sharedPreferences.getString(key, "");
            }
            return sharedPreferences.getString(key, valueString);
        } else if (paramValue instanceof Boolean) {
            return sharedPreferences.getBoolean(key, ((Boolean) paramValue).booleanValue());
        } else {
            if (paramValue instanceof Float) {
                return sharedPreferences.getFloat(key, ((Float) paramValue).floatValue());
            }
            if (paramValue instanceof Long) {
                return sharedPreferences.getLong(key, ((Long) paramValue).longValue());
            }
            return null;
        }
    }

    /**
     * Any type other than the five handled is stored as its toString(), so reading it back needs a
     * String default. commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean putPreference(Context context, String preferenceKey, String key, Object paramValue) {
        SharedPreferences.Editor editor = context.getSharedPreferences(preferenceKey, 0).edit();
        if (paramValue instanceof Integer) {
            editor.putInt(key, ((Integer) paramValue).intValue());
        } else if (paramValue instanceof String) {
            String preferenceValue = (String) paramValue;
            if (TextUtils.isEmpty(preferenceValue)) {
                editor.putString(key, "");
            } else {
                editor.putString(key, preferenceValue);
            }
        } else if (paramValue instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) paramValue).booleanValue());
        } else if (paramValue instanceof Float) {
            editor.putFloat(key, ((Float) paramValue).floatValue());
        } else if (paramValue instanceof Long) {
            editor.putLong(key, ((Long) paramValue).longValue());
        } else {
            editor.putString(key, paramValue.toString());
        }
        return editor.commit();
    }

}
