/*
 * Robolectric tests of HomeActivity: each test stores a pushalltoken, opens the activity, drives
 * the navigation drawer or the options menu, and checks which fragment fills content_home, the
 * title, the checked drawer item, the URL the page's WebView loaded and the activities started.
 * The opened activity is kept in a field, so drawerMenu, page and pageWebView always read from the
 * latest one.
 */
package com.zenvinex.pushall.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private HomeActivity activity;

	/**
	 * The token ends up in every page URL as token=tok, which the URL assertions expect.
	 */
	@Before
	public void signIn() {
		AppPrefs.putPref("pushalltoken", "tok");
	}

	@After
	public void finishBackground() throws InterruptedException {
		TestSupport.finishBackground();
	}

	private HomeActivity open(Intent intent) {
		activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		return activity;
	}

	private Menu drawerMenu() {
		return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
	}

	/**
	 * Idling the main looper runs whatever the selection posted there before the caller inspects
	 * the page.
	 */
	private void select(int itemId) {
		drawerMenu().performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_home);
	}

	private WebView pageWebView() {
		return (WebView) page().getView().findViewById(R.id.infragment_webview);
	}

	@Test
	public void homeScreenOpensOnHistoryWithDrawerMenu() {
		open(null);

		assertTrue(page() instanceof history);
		assertEquals("История", activity.getTitle().toString());
		assertEquals(6, drawerMenu().size());
		assertTrue(drawerMenu().findItem(R.id.history).isChecked());
	}

	@Test
	public void drawerPagesLoadTheirUrlWithTheToken() {
		open(null);
		int[] items = {R.id.history, R.id.catalog, R.id.subs};
		Class<?>[] pages = {history.class, catalog.class, subs.class};
		String[] urls = {"history.php", "mobilecatalog.php", "subs.php"};
		// For each of the three WebView pages, selecting its item must swap in its fragment, check
		// the item, copy its title to the activity and load its .php page with androidwebview=1
		// and the stored token.
		for (int i = 0; i < items.length; i++) {
			select(items[i]);

			assertEquals(pages[i], page().getClass());
			assertTrue(drawerMenu().findItem(items[i]).isChecked());
			assertEquals(drawerMenu().findItem(items[i]).getTitle(), activity.getTitle());
			assertEquals("https://push-service.example/" + urls[i] + "?androidwebview=1&token=tok",
					shadowOf(pageWebView()).getLastLoadedUrl());
		}
	}

	@Test
	public void pageLinksOpenInCustomTabUnlessTurnedOff() {
		open(null);
		String link = "https://push-service.example/channel?id=5";
		// With the default setting the page's client claims the link by returning true and
		// launches a Custom Tab in its place.
		assertTrue(shadowOf(pageWebView()).getWebViewClient().shouldOverrideUrlLoading(pageWebView(), link));
		TestSupport.assertCustomTabOpened(link);

		// commit writes synchronously; the setting is read when a page's view is created, as in
		// subs, so another page is selected to pick up the new value.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_custom_tabs_webview", false).commit();
		select(R.id.catalog);
		WebViewClient client = shadowOf(pageWebView()).getWebViewClient();
		// With the setting off the page may have no client at all, or one that lets the WebView
		// load the link; either way no activity is started.
		assertTrue(client == null || !client.shouldOverrideUrlLoading(pageWebView(), link));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * The lk item shows no page of its own and instead opens the account site in a Custom Tab with
	 * the token.
	 */
	@Test
	public void accountPageOpensInCustomTab() {
		open(null);
		select(R.id.lk);

		TestSupport.assertCustomTabOpened("https://notifyhub.example/?webviewandroid=1&token=tok");
	}

	@Test
	public void feedbackOpensEmailChooser() {
		open(null);
		select(R.id.nav_share);

		Intent chooser = TestSupport.nextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[]{"feedback@notifyhub.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Отзыв на Android приложение", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void optionsMenuOpensSettings() {
		open(null);
		shadowOf(activity).clickMenuItem(R.id.action_settings);

		assertEquals(SettingsActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backClosesOpenDrawer() {
		open(null);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START, false);

		// Back with the drawer open must only close the drawer and leave the activity running.
		activity.onBackPressed();
		// One hundred steps of 16 ms, 1.6 s in all, give the drawer's close animation time to
		// finish.
		for (int i = 0; i < 100; i++) {
			// Robolectric draws no frames: the drawer settles as a draw would make it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}

		assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shortcutsOpenHomeOnTheirPage() {
		open(null);
		List<ShortcutInfo> shortcuts = new ArrayList<>(RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts());
		assertEquals(4, shortcuts.size());
		// Sorting by id fixes the order before it is matched against the page extras, which must
		// come out as history, catalog, subs, lk.
		Collections.sort(shortcuts, (a, b) -> a.getId().compareTo(b.getId()));
		String[] pages = {"history", "catalog", "subs", "lk"};
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], shortcuts.get(i).getIntent().getStringExtra("page"));
		}

		// Opening home with the subs shortcut's intent starts on that page, with its item checked
		// and its title set, instead of on history.
		open(shortcuts.get(2).getIntent());
		assertTrue(page() instanceof subs);
		assertTrue(drawerMenu().findItem(R.id.subs).isChecked());
		assertEquals("Подписки", activity.getTitle().toString());

		// Clearing earlier started activities leaves the lk shortcut's Custom Tab as the next one
		// the helper sees.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		open(shortcuts.get(3).getIntent());
		TestSupport.assertCustomTabOpened("https://notifyhub.example/?webviewandroid=1&token=tok");
	}

	@Test
	public void rotationKeepsPageAndTitle() {
		// recreate destroys and rebuilds the activity as a rotation does; the first round checks
		// that the default title survives, the second that a chosen page and its title do.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		activity = controller.recreate().get();
		assertEquals("История", activity.getTitle().toString());
		select(R.id.catalog);

		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(page() instanceof catalog);
		assertEquals("Каталог", activity.getTitle().toString());
	}
}
