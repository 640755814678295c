// Stand-in for the support library's notification manager under the name the bridge calls (no
// registry serves it): hands on to Android's own NotificationManager.
package d.h.h;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class l_2 {
    private final NotificationManager manager;

    private l_2(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static l_2 d(Context context) {
        return new l_2(context);
    }

    /** Posts the notification under the id. */
    public void f(int id, Notification notification) {
        manager.notify(id, notification);
    }

    /** Cancels the notification with the id. */
    public void a(int id) {
        manager.cancel(id);
    }
}
