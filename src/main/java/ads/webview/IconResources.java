package ads.webview;

import app.norratec.android.R;

/**
 * Resource ids of the SDK's icons.
 */
public final class IconResources {
    public static final int notificationIcon = R.drawable.notification_icon;

    private IconResources() {
    }
}
