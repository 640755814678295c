/*
 * Typed access to the private "adjoe" preferences file. Getters read the raw value and convert it
 * themselves, so a number stored at any width reads back at any width. Writes queue in an Editor
 * and land in one commit.
 */
package io.adjoe.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's preferences. The getters answer the default when a key is absent or holds no value
 * of that kind; numbers are read whatever width they were stored with.
 */
public final class SharedPreferencesProvider {

    private SharedPreferencesProvider() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("adjoe", Context.MODE_PRIVATE);
    }

    /**
     * Reading through getAll() sidesteps the ClassCastException that typed SharedPreferences
     * getters throw on a type mismatch. A missing key yields null, which each getter turns into
     * its default.
     */
    private static Object get(Context context, String key) {
        return prefs(context).getAll().get(key);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        Object value = get(context, key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public static int getInt(Context context, String key, int defaultValue) {
        Object value = get(context, key);
        // intValue narrows: a stored float 2.9 reads as 2, and a stored long 5000000000 wraps to
        // 705032704.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static long getLong(Context context, String key, long defaultValue) {
        Object value = get(context, key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public static Editor edit() {
        return new Editor();
    }

    /** Every entry as text. */
    public static Map<String, String> getAll(Context context) {
        Map<String, String> entries = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            entries.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return entries;
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Object value = get(context, key);
        // Only a stored Boolean counts; a string "true" or a number answers the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static String getString(Context context, String key, String defaultValue) {
        Object value = get(context, key);
        // Any present value becomes text, so a stored int 7 reads as "7" rather than the default.
        return value != null ? String.valueOf(value) : defaultValue;
    }

    /**
     * Collects changes; apply(context) writes them in the order they were made.
     */
    public static class Editor {
        private final List<Object[]> changes = new ArrayList<>();

        private Editor change(String key, Object value) {
            changes.add(new Object[]{key, value});
            return this;
        }

        public Editor remove(String key) {
            // A null value queues a removal: apply removes the key and then puts nothing.
            // putString(key, null) behaves the same way.
            return change(key, null);
        }

        /** Doubles are kept as floats, so the float getter reads them. */
        public Editor putDouble(String key, double value) {
            // The cast rounds to float precision; for example, 0.1 comes back as
            // 0.10000000149011612 when widened to double.
            return change(key, (float) value);
        }

        public Editor putFloat(String key, float value) {
            return change(key, value);
        }

        public Editor putInt(String key, int value) {
            return change(key, value);
        }

        public Editor putLong(String key, long value) {
            return change(key, value);
        }

        public Editor putString(String key, String value) {
            return change(key, value);
        }

        public Editor putBoolean(String key, boolean value) {
            return change(key, value);
        }

        public void apply(Context context) {
            SharedPreferences.Editor editor = prefs(context).edit();
            // Changes apply in queue order, so when a key is changed twice the later value wins.
            for (Object[] change : changes) {
                String key = (String) change[0];
                Object value = change[1];
                // Removing first lets a key switch type, for example from int to String. A value
                // of any other type leaves the key removed.
                editor.remove(key);
                if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    editor.putString(key, (String) value);
                }
            }
            // commit writes synchronously, so the values can be read as soon as apply returns.
            editor.commit();
        }
    }
}
