/*
 * Asks the user for usage access and reports the outcome through an AdjoeUsageManagerCallback.
 * requestPermission reports success at once, or passes an already granted permission to
 * UsagePermissionTask, or else opens the system settings while a timer polls for the grant every
 * half second. openUsageSettings brings the user back to the calling activity: through a
 * notification above Android 9, or by starting its own intent for a result on older versions.
 */
package ads.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import io.adjoe.sdk.AdjoeException;
import io.adjoe.sdk.AdjoeUsageManagerCallback;
import io.adjoe.sdk.BaseAppTrackingSetup;

import java.util.Timer;
import java.util.TimerTask;

public class UsagePermissionRequester {

	/**
	 * Shared by requestPermission and the timer task; null means no poll is running. Repeated
	 * requests open the settings again but never start a second timer.
	 */
	public Timer timeoutTimer = null;
	/**
	 * Number of failed polls before giving up. With the 1 s delay and 500 ms period, 238 gives up
	 * at about 1000 + 238 × 500 = 120000 ms, two minutes after the request.
	 */
	public int maxAttempts = 238;
	public AdjoeUsageManagerCallback callback;

	public UsagePermissionRequester(AdjoeUsageManagerCallback usageManagerCallback) {
		callback = usageManagerCallback;
	}

	public UsagePermissionRequester(AdjoeUsageManagerCallback usageManagerCallback, int timeout) {
		callback = usageManagerCallback;
		if (timeout > 0) {
			maxAttempts = timeout;
		}
	}

	@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
	public void requestPermission(final Context context, final String title, final String message) {
		// Full success needs both the permission and a stored access state above zero. A granted
		// permission without that state still goes through UsagePermissionTask, so the state is
		// recorded.
		if (SdkStateHelper.hasUsagePermission(context)
				&& SdkStateHelper.getUsageAccessState(context) > 0) {

			if (callback != null) {
				callback.onUsagePermissionAccepted();
			}
		} else if (SdkStateHelper.hasUsagePermission(context)) {
			new UsagePermissionTask("supa", callback, title, message).execute(context);
		} else {
			if (timeoutTimer == null) {
				timeoutTimer = new Timer();
				timeoutTimer.scheduleAtFixedRate(new TimerTask() {
					private int attempts;

					@Override
					public void run() {
						try {
							if (SdkStateHelper.hasUsagePermission(context)) {
								// cancel stops further runs, and nulling the field lets a later
								// request start a new poll.
								timeoutTimer.cancel();
								timeoutTimer.purge();
								timeoutTimer = null;

								new UsagePermissionTask("supa", callback, title, message).execute(context);
								BaseAppTrackingSetup.startAppActivityTracking(context);
							} else {
								if (attempts >= maxAttempts) {
									timeoutTimer.cancel();
									timeoutTimer.purge();
									timeoutTimer = null;
									if (callback != null) {
										callback.onUsagePermissionError(new AdjoeException("timed out"));
									}
								}
							}
						} catch (Exception exception) {
							// Any exception ends polling in the same way and is reported as the
							// cause of an AdjoeException.
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer.purge();
								timeoutTimer = null;
							}

							if (callback != null) {
								callback.onUsagePermissionError(new AdjoeException(exception));
							}
						}

						attempts++;
					}
				}, 1000L, 500L);
			}

			Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// If the usage access screen can't be opened, the Settings app's SubSettings and then
			// its security screen are tried. A failure of the last one is not caught and reaches
			// the caller.
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				intent = new Intent();
				final String settingsPackageName = "com.android.settings";
				intent.setComponent(new ComponentName(settingsPackageName, settingsPackageName + ".SubSettings"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try {
					context.startActivity(intent);
				} catch (Exception e2) {
					// Fallback to security settings intent
					intent = new Intent();
					intent.setComponent(new ComponentName(settingsPackageName, settingsPackageName + ".Settings$SecuritySettingsActivity"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			}
		}
	}

	/**
	 * Request code 5346 marks an accepted permission and 5347 an error, so the returning activity
	 * can tell the two apart. Exceptions are swallowed, so a failure leaves the user where they
	 * are.
	 */
	public static void openUsageSettings(Activity activity, boolean usageChecked) {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
				showUsageNotification(activity, usageChecked);

			} else {
				Intent returnIntent = activity.getIntent();
				returnIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				activity.startActivityForResult(returnIntent, (usageChecked ? 5346 : 5347));
			}
		} catch (Exception e) {
			//ignore
		}
	}

	public static void showUsageNotification(Activity activity, boolean usageChecked) {
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SdkStateHelper.OfferwallStore.createNotificationChannel(activity);
			builder = new Notification.Builder(activity, "playtime_default");
		} else {
			builder = new Notification.Builder(activity);
		}

		Drawable icon;
		try {
			icon = activity.getPackageManager().getApplicationIcon(activity.getPackageName());
		} catch (PackageManager.NameNotFoundException ignored) {
			icon = null;
		}

		Intent returnIntent = activity.getIntent();
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Because the request code differs by outcome, the accepted and error intents get separate
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes an existing one with the current intent.
		PendingIntent resultIntent = PendingIntent.getActivity(activity, (usageChecked ? 5346 : 5347), returnIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(IconResources.notificationIcon)
				.setContentText(activity.getString(UsageStrings.usageNotificationText, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString()))
				.setContentTitle(activity.getString(UsageStrings.usageNotificationTitle))
				.setContentIntent(resultIntent)
				.setAutoCancel(true);

		if (icon != null) {
			Bitmap bitmapImage = SdkStateHelper.drawableToBitmap(icon);
			builder.setLargeIcon(bitmapImage);
		}

		// The fixed id means a newer notification replaces the previous one instead of stacking.
		notificationManager.notify(17789, builder.build());
	}
}
