/*
 * Notifications are addressed by an int id, which cancel uses to remove one; progress forms take a
 * percent, shown on a bar with maximum 100.
 */
package app.util;

import android.app.PendingIntent;

/**
 * Posts and removes the app's notifications.
 */
public interface Notifier {
	void cancel(int id);

	void show(int id, CharSequence title);

	void showProgress(int id, CharSequence title, CharSequence description, int percent);

	void showProgress(int id, CharSequence title, CharSequence description, int percent,
			PendingIntent pendingIntent);

	void showOngoing(int id, CharSequence title);
}
