package shared.app.sdk.user;

import android.content.Context;

/**
 * The user id that the Dart side stored with its shared preferences ("flutter.userId", kept as a
 * long), 0 when there is none.
 */
public final class UserIdStore {

    private UserIdStore() {
    }

    public static int load(Context context) {
        Object value = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getAll().get("flutter.userId");
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
