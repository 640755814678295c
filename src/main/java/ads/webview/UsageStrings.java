package ads.webview;

import app.norratec.android.R;

/**
 * Resource ids of the usage-permission notification's texts.
 */
public final class UsageStrings {
    public static final int usageNotificationText = R.string.usage_notification_text;
    public static final int usageNotificationTitle = R.string.usage_notification_title;

    private UsageStrings() {
    }
}
