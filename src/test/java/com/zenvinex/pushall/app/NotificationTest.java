/*
 * Robolectric tests of pushed messages: each test starts a PushServer serving
 * src/test/resources/www, delivers a data message to MyFcmListenerService, waits for its
 * background work and reads the posted notification from the NotificationManager shadow by its
 * lid. The notification's PendingIntents are then handed by hand to OpenBroadcastReceiver or
 * CloseBroadcastReceiver, and the status the app posted is read from server.statuses under the key
 * regId + " " + lid.
 */
package com.zenvinex.pushall.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.net.PushServer;

/** Pushed messages, through the Firebase and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private PushServer server;
	private NotificationManager manager;
	/**
	 * The Firebase registration id that the app sends with each status, needed to build the
	 * statuses key.
	 */
	private String regId;

	@Before
	public void startServer() throws Exception {
		server = new PushServer(new File("src/test/resources/www"));
		manager = (NotificationManager) app.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		regId = FirebaseInstanceId.getInstance().getToken();
	}

	@After
	public void stopServer() throws InterruptedException {
		// Background work is finished before the server stops, so late status posts and downloads
		// still reach it.
		TestSupport.finishBackground();
		server.stop();
	}

	/** Delivers a data message as the Firebase stand-in does: the service that the manifest names, started with it. */
	private void deliver(String... keysAndValues) throws InterruptedException {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getContext().getPackageName());
		// keysAndValues alternate key and value; an odd count makes the last key read past the
		// array and throw.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		// Checking the manifest's resolution first makes sure the test starts the same service the
		// system would start for this action.
		assertEquals(MyFcmListenerService.class.getName(),
				app.getContext().getPackageManager().resolveService(message, 0).serviceInfo.name);
		Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);
		TestSupport.finishBackground();
	}

	private Notification deliverFull() throws InterruptedException {
		// Fills every field the service reads: lid 42 becomes the notification id, subid 5 the id
		// of the group summary, time is given in seconds, and the second action has no URL of its
		// own.
		deliver("m", "Your order has shipped", "title", "Shop", "i", "3", "lid", "42",
				"url", "https://shop.example/order/42", "icon", "https://push-service.example/icon.png",
				"bigimage", "https://push-service.example/big.png", "subid", "5", "subname", "Shop news",
				"priority", "1", "time", "1700000000",
				"actions", "[{\"title\":\"Track\",\"action\":\"https://shop.example/track\"},{\"title\":\"Open\"}]");
		Notification notification = shadowOf(manager).getNotification(42);
		assertNotNull(notification);
		return notification;
	}

	/** The intent that a notification's PendingIntent hands on, checked to go to receiver. */
	private static Intent sentTo(PendingIntent pendingIntent, Class<?> receiver) {
		// getSavedIntent is the intent the PendingIntent wraps; its component must be the receiver
		// that the tap or the dismissal goes to.
		Intent intent = shadowOf(pendingIntent).getSavedIntent();
		assertEquals(receiver.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String url(PendingIntent pendingIntent) {
		return sentTo(pendingIntent, OpenBroadcastReceiver.class).getStringExtra("url");
	}

	@Test
	public void messageBecomesNotification() throws Exception {
		Notification notification = deliverFull();

		assertEquals("Shop", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your order has shipped", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Shop news", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
		// A time of 1700000000 seconds times 1000 gives 1700000000000 ms in when.
		assertEquals(1700000000000L, notification.when);
		assertNotNull(notification.getLargeIcon());
		assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
		assertEquals(2, notification.actions.length);
		assertEquals("https://shop.example/track", url(notification.actions[0].actionIntent));
		// An action without its own URL falls back to the message's url.
		assertEquals("https://shop.example/order/42", url(notification.actions[1].actionIntent));
		assertEquals("Shop news", notification.getGroup());
		assertTrue((shadowOf(manager).getNotification(5).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
		// Posting the notification reports status 1 to the server.
		assertEquals("1", server.statuses.get(regId + " 42"));
	}

	@Test
	public void openingReportsCancelsAndOpensCustomTab() throws Exception {
		new OpenBroadcastReceiver().onReceive(app.getContext(), sentTo(deliverFull().contentIntent, OpenBroadcastReceiver.class));
		TestSupport.finishBackground();

		assertEquals("2", server.statuses.get(regId + " 42"));
		assertNull(shadowOf(manager).getNotification(42));
		Intent tab = TestSupport.assertCustomTabOpened("https://shop.example/order/42");
		// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((tab.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void brokenImageDownloadIsFetchedAgain() throws Exception {
		// With /icon.png in cutOff the first download fails, yet the notification is still posted,
		// only without the large icon.
		server.cutOff.add("/icon.png");
		assertNull(deliverFull().getLargeIcon());

		assertNotNull(deliverFull().getLargeIcon());
		// Two requests for the icon show that the failed download was not kept and reused by the
		// second delivery.
		assertEquals(2, server.requests.stream().filter("/icon.png"::equals).count());
	}

	@Test
	public void openingWithCustomTabsOffGoesToTheBrowser() throws Exception {
		// With use_custom_tabs off, opening goes through the openurl activity, which must start a
		// plain ACTION_VIEW without a Custom Tabs session.
		PreferenceManager.getDefaultSharedPreferences(app.getContext()).edit().putBoolean("use_custom_tabs", false).commit();
		new OpenBroadcastReceiver().onReceive(app.getContext(), sentTo(deliverFull().contentIntent, OpenBroadcastReceiver.class));

		Intent openurlIntent = TestSupport.nextStartedActivity();
		assertEquals(openurl.class.getName(), openurlIntent.getComponent().getClassName());
		Robolectric.buildActivity(openurl.class, openurlIntent).create();

		Intent browser = TestSupport.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://shop.example/order/42", browser.getDataString());
		assertFalse(browser.hasExtra(CustomTabsIntent.EXTRA_SESSION));
	}

	@Test
	public void dismissingReportsStatus() throws Exception {
		new CloseBroadcastReceiver().onReceive(app.getContext(), sentTo(deliverFull().deleteIntent, CloseBroadcastReceiver.class));
		TestSupport.finishBackground();

		assertEquals("3", server.statuses.get(regId + " 42"));
	}

	/** Posts a plain message of the given priority under the given settings; returns {sound, vibrates}. */
	private Object[] alert(String priority, String newMessage, String whenSound, String whenVibrate, String ringtone) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app.getContext()).edit()
				.putBoolean("notifications_new_message", Boolean.parseBoolean(newMessage))
				.putString("notifications_when_sound", whenSound)
				.putString("notifications_when_vibrate", whenVibrate)
				.putString("notifications_new_message_ringtone", ringtone).commit();
		deliver("m", "text", "title", "t", "lid", "1", "priority", priority);
		Notification notification = shadowOf(manager).getNotification(1);
		return new Object[]{notification.sound, notification.vibrate != null && notification.vibrate.length > 0};
	}

	@Test
	public void soundAndVibrationFollowSettingsAndPriority() throws Exception {
		Uri chime = Uri.parse("content://media/internal/audio/media/7");
		Object[] none = {null, false};
		// The rows trace the rules: with both when-settings at -1, priority 0 sounds and vibrates,
		// an empty ringtone giving the default sound; at 0, priority 0 is silent but priority 1
		// still alerts; at 1, priority 1 is silent; notifications_new_message false silences
		// everything.
		assertArrayEquals(new Object[]{Settings.System.DEFAULT_NOTIFICATION_URI, true}, alert("0", "true", "-1", "-1", ""));
		assertArrayEquals(new Object[]{chime, true}, alert("0", "true", "-1", "-1", chime.toString()));
		assertArrayEquals(none, alert("0", "true", "0", "0", ""));
		assertArrayEquals(new Object[]{chime, true}, alert("1", "true", "0", "0", chime.toString()));
		assertArrayEquals(none, alert("1", "true", "1", "1", ""));
		assertArrayEquals(none, alert("1", "false", "-1", "-1", ""));
	}

	@Test
	public void shortUrlBadActionsAndEmptyMessage() throws Exception {
		// A message without any keys posts nothing.
		deliver();
		assertEquals(0, shadowOf(manager).size());

		deliver("m", "text", "title", "t", "lid", "9", "url", "abc", "actions", "open the site");
		Notification notification = shadowOf(manager).getNotification(9);
		// A url of abc is replaced by the service's root URL, and actions that are not a JSON
		// array leave the notification without actions.
		assertEquals("https://notifyhub.example", url(notification.contentIntent));
		assertTrue(notification.actions == null || notification.actions.length == 0);
	}
}
