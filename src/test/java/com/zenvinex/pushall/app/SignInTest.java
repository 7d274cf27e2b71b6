package com.zenvinex.pushall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@After
	public void finishBackground() throws InterruptedException {
		TestSupport.finishBackground();
	}

	/**
	 * Signed out, the launcher shows its layout, and its button starts the email activity.
	 */
	@Test
	public void signedOutLauncherButtonOpensEmailSignIn() {
		FullscreenActivity launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();

		launcher.findViewById(R.id.email_sign_in).performClick();

		assertEquals(email.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInLauncherOpensHome() {
		AppPrefs.putPref("pushalltoken", "tok");
		FullscreenActivity launcher = Robolectric.buildActivity(FullscreenActivity.class).setup().get();

		assertEquals(HomeActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void emailPageSendsDeviceAndTokenLinkOpensHome() throws Exception {
		email activity = Robolectric.buildActivity(email.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.emailwebview);
		// The JSON follows mobileauth= unencoded, so the rest of the URL parses directly as a
		// JSONObject.
		String page = "https://push-service.example/mobilecatalog.php?androidwebview=1&type=auth&mobileauth=";
		String loaded = shadowOf(webView).getLastLoadedUrl();
		assertTrue(loaded.startsWith(page));
		JSONObject mobileauth = new JSONObject(loaded.substring(page.length()));
		assertEquals(FirebaseInstanceId.getInstance().getToken(), mobileauth.getString("regId"));
		assertEquals("3", mobileauth.getString("type"));
		assertEquals(Build.MODEL, mobileauth.getString("name"));
		assertEquals("1.0", mobileauth.getString("version"));

		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "token://abc123"));

		assertEquals("abc123", AppPrefs.getPref("pushalltoken"));
		Intent home = TestSupport.nextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// A new, cleared task keeps the sign-in screens off the back stack.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emailPageOtherLinksOpenCustomTabAndUpArrowCloses() {
		email activity = Robolectric.buildActivity(email.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.emailwebview);

		// Other links open in a Custom Tab and store no token.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://push-service.example/terms");
		TestSupport.assertCustomTabOpened("https://push-service.example/terms");
		assertEquals("", AppPrefs.getPref("pushalltoken"));

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// The up arrow sits in the toolbar as an ImageButton child; clicking every ImageButton
		// child presses it, and that must finish the activity.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			if (child instanceof ImageButton) child.performClick();
		}
		assertTrue(activity.isFinishing());
	}
}
