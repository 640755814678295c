/*
 * Fixed integer resource ids for the dialog, error and progress layouts.
 */
package ads.webview;

public final class LayoutIds {
    public static final int dialogLayout = 2131427357;
    public static final int errorLayout = 2131427359;
    public static final int progressLayout = 2131427358;
}
