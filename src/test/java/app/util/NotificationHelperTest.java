/*
 * Checks, through Robolectric's notification manager shadow, what NotificationHelper posts for
 * each Notifier call: title, small icon, auto-cancel flag, vibration default, content intent and
 * progress extras. It also checks that cancel removes a posted notification.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

	private Context context;
	private Notifier notifier;
	private ShadowNotificationManager posted;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Used only through the Notifier interface, so these tests cover that contract.
		notifier = new NotificationHelper(context);
		posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void showPostsAnAutoCancelNotification() {
		notifier.show(7, "Scene ready");
		notifier.showOngoing(8, "Loading");

		final Notification shown = posted.getNotification(7);
		assertEquals("Scene ready", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The icon is compared as a raw resource id, which holds only while the generated ids stay
		// the same.
		assertEquals(2130837508, shown.getSmallIcon().getResId());
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(0, shown.defaults & Notification.DEFAULT_VIBRATE);
		// Without a caller's intent, show attaches a broadcast PendingIntent whose request code is
		// the notification id.
		assertTrue(shadowOf(shown.contentIntent).isBroadcast());
		assertEquals(7, shadowOf(shown.contentIntent).getRequestCode());
		// showOngoing turns vibration on, while plain show leaves it off.
		assertEquals(Notification.DEFAULT_VIBRATE, posted.getNotification(8).defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void showProgressPutsThePercentOnABar() {
		final PendingIntent open = PendingIntent.getActivity(context, 0, new Intent("open"), 0);
		notifier.showProgress(3, "Download", "wallpaper.zip", 40);
		notifier.showProgress(4, "Download", "scene.zip", 75, open);

		final Notification progress = posted.getNotification(3);
		// The bar's maximum is 100 and its value is the percent as given.
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(40, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals("wallpaper.zip", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The overload without a PendingIntent still sets a content intent; the other overload
		// uses the given one as is.
		assertNotNull(progress.contentIntent);
		assertSame(open, posted.getNotification(4).contentIntent);

		notifier.cancel(3);
		// After cancel the shadow no longer holds id 3.
		assertNull(posted.getNotification(3));
	}
}
