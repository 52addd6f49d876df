/*
 * Posts and removes status-bar notifications through NotificationManager, using the id as the key,
 * so a later call with the same id replaces the earlier notification. Plain, ongoing and
 * older-platform progress notifications all go through buildAndNotify. A progress bar is drawn
 * only on Ice Cream Sandwich and later.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import app.wallpaper.R;

/**
 * <p>
 * Description:notification
 */
public final class NotificationHelper implements Notifier {

	public static Notifier instance;

	private final Context context;
	private final Handler handler;

	public NotificationHelper(Context context) {
		this.context = context;
		this.handler = new Handler(this.context.getMainLooper());
	}

	private void buildAndNotify(int notificationId, CharSequence title, CharSequence description,
			PendingIntent contentIntent, boolean ongoing) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);

		builder.setTicker(title);
		builder.setContentTitle(title);
		builder.setSmallIcon(R.drawable.notification_icon);
		// Ongoing notifications stay until cancel(id) and vibrate when posted; the others
		// disappear when tapped.
		builder.setAutoCancel(!ongoing);
		builder.setOngoing(ongoing);

		if (ongoing) {
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
		}

		if (description != null) {
			builder.setContentText(description);
		}

		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		} else {
			// Without a caller intent an empty broadcast is attached, so every notification has a
			// content intent; using the id as request code with FLAG_UPDATE_CURRENT gives each id
			// its own PendingIntent.
			PendingIntent intent = PendingIntent.getBroadcast(this.context, notificationId, new Intent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(intent);
		}
		final NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, builder.build());
	}

	@Override
	public final void cancel(int id) {
		final NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	@Override
	public final void show(int id, CharSequence title) {
		buildAndNotify(id, title, null, null, false);
	}

	@Override
	public final void showProgress(int id, CharSequence title, CharSequence description, int percent) {
		showProgress(id, title, description, percent, null);
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void showProgress(int id, CharSequence title, CharSequence description, int percent,
			PendingIntent pendingIntent) {
		// Below Ice Cream Sandwich no progress bar is built; a plain notification with title and
		// description is shown and percent is ignored.
		boolean workarround = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		if (!workarround) {
			final NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
			builder.setTicker(title);
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setContentTitle(title);
			builder.setContentText(description);
			// percent is read on a 0 to 100 scale, and false makes the bar determinate.
			builder.setProgress(100, percent, false);
			// The id doubles as the timestamp, so every update for one id keeps the same shown
			// time.
			builder.setWhen(id);
			if (pendingIntent != null) {
				builder.setContentIntent(pendingIntent);
			} else {
				PendingIntent intent = PendingIntent.getBroadcast(this.context, id, new Intent(),
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(intent);
			}
			nm.notify(id, builder.build());
		} else {
			buildAndNotify(id, title, description, pendingIntent, false);
		}
	}

	@Override
	public final void showOngoing(int id, CharSequence title) {
		buildAndNotify(id, title, null, null, true);
	}

}
