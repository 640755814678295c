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

    private static Object get(Context context, String key) {
        return prefs(context).getAll().get(key);
    }

    public static float a(Context context, String key, float defaultValue) {
        Object value = get(context, key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public static int b(Context context, String key, int defaultValue) {
        Object value = get(context, key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static long c(Context context, String key, long defaultValue) {
        Object value = get(context, key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public static a e() {
        return new a();
    }

    /** Every entry as text. */
    public static Map<String, String> f(Context context) {
        Map<String, String> entries = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            entries.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return entries;
    }

    public static boolean g(Context context, String key, boolean defaultValue) {
        Object value = get(context, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static String h(Context context, String key, String defaultValue) {
        Object value = get(context, key);
        return value != null ? String.valueOf(value) : defaultValue;
    }

    /**
     * Collects changes; h(context) writes them in the order they were made.
     */
    public static class a {
        private final List<Object[]> changes = new ArrayList<>();

        private a change(String key, Object value) {
            changes.add(new Object[]{key, value});
            return this;
        }

        public a a(String key) {
            return change(key, null);
        }

        /** Doubles are kept as floats, so the float getter reads them. */
        public a b(String key, double value) {
            return change(key, (float) value);
        }

        public a c(String key, float value) {
            return change(key, value);
        }

        public a d(String key, int value) {
            return change(key, value);
        }

        public a e(String key, long value) {
            return change(key, value);
        }

        public a f(String key, String value) {
            return change(key, value);
        }

        public a g(String key, boolean value) {
            return change(key, value);
        }

        public void h(Context context) {
            SharedPreferences.Editor editor = prefs(context).edit();
            for (Object[] change : changes) {
                String key = (String) change[0];
                Object value = change[1];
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
            editor.commit();
        }
    }
}
