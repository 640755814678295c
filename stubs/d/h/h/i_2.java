// Stand-in for the support library's notification builder and big-text style under the names
// the bridge calls (no registry serves it): each call hands on to Android's own
// Notification.Builder.
package d.h.h;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class i_2 {
    private i_2() {
    }

    public static class c_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** The big text. */
        public c_2 l(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }

    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 H(int icon) { builder.setSmallIcon(icon); return this; }

        public e_2 r(CharSequence title) { builder.setContentTitle(title); return this; }

        public e_2 q(CharSequence text) { builder.setContentText(text); return this; }

        public e_2 i(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        public e_2 k(String category) { builder.setCategory(category); return this; }

        public e_2 P(int visibility) { builder.setVisibility(visibility); return this; }

        public e_2 D(boolean onlyAlertOnce) { builder.setOnlyAlertOnce(onlyAlertOnce); return this; }

        public e_2 M(long timeoutAfter) { builder.setTimeoutAfter(timeoutAfter); return this; }

        public e_2 m(int color) { builder.setColor(color); return this; }

        /** Lights: the color, on and off milliseconds. */
        @SuppressWarnings("deprecation")
        public e_2 z(int color, int onMs, int offMs) { builder.setLights(color, onMs, offMs); return this; }

        public e_2 n(boolean colorized) { builder.setColorized(colorized); return this; }

        public e_2 o(String info) { builder.setSubText(info); return this; }

        public e_2 v(String group) { builder.setGroup(group); return this; }

        public e_2 w(int behavior) { builder.setGroupAlertBehavior(behavior); return this; }

        public e_2 x(boolean summary) { builder.setGroupSummary(summary); return this; }

        public e_2 A(boolean localOnly) { builder.setLocalOnly(localOnly); return this; }

        public e_2 B(int number) { builder.setNumber(number); return this; }

        public e_2 C(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        public e_2 G(boolean showWhen) { builder.setShowWhen(showWhen); return this; }

        public e_2 Q(long when) { builder.setWhen(when); return this; }

        public e_2 I(String sortKey) { builder.setSortKey(sortKey); return this; }

        public e_2 N(boolean chronometer) { builder.setUsesChronometer(chronometer); return this; }

        @SuppressWarnings("deprecation")
        public e_2 O(long[] pattern) { builder.setVibrate(pattern); return this; }

        /** Priority (deprecated on Android, which uses the channel's importance). */
        @SuppressWarnings("deprecation")
        public e_2 s(int priority) { builder.setPriority(priority); return this; }

        public e_2 K(c_2 style) { builder.setStyle(style.style); return this; }

        public e_2 p(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        @SuppressWarnings("deprecation")
        public e_2 a(int icon, CharSequence title, PendingIntent intent) { builder.addAction(icon, title, intent); return this; }

        public e_2 j(int badgeIconType) { builder.setBadgeIconType(badgeIconType); return this; }

        /** Progress: max, current, indeterminate. */
        public e_2 F(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }

        public Notification b() {
            return builder.build();
        }
    }
}
