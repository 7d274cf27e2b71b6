package com.zenvinex.pushall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@After
	public void finishBackground() throws InterruptedException {
		Background.finish();
	}

	@Test
	public void homeScreenOpensOnHistoryWithDrawerMenu() {
		AppPrefs.putPref("pushalltoken", "tok");
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_home) instanceof history);
		assertEquals("История", activity.getTitle().toString());
		Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		assertEquals(6, menu.size());
		assertTrue(menu.findItem(R.id.history).isChecked());
	}
}
