/*
 * Robolectric tests of the app's network jobs against a PushServer holding one account. Starting
 * home registers the device and fills the drawer header from getuser; signing out from the drawer
 * or with a stale token clears the stored prefs; token refreshes are stored, and sent only when
 * signed in; and AppUtil.parseServerResponse maps replies to flag, errorcode, error and warning.
 * Each test waits for background work before it asserts, and the server stops only after that work
 * is done.
 */
package com.zenvinex.pushall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.net.PushServer;

/** The jobs that talk to the service, through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	/** Tokens can hold the form's reserved characters. */
	private static final String TOKEN = "tok+1/x==";

	private PushServer server;

	@Before
	public void startServer() throws Exception {
		server = new PushServer(new File("src/test/resources/www"));
		// The account is keyed by TOKEN; startHome with any token the server does not know behaves
		// as a stale sign-in.
		server.addAccount(TOKEN, "Ivan Petrov", "ivan@example.org", "https://push-service.example/userpic.png");
	}

	@After
	public void stopServer() throws InterruptedException {
		TestSupport.finishBackground();
		server.stop();
	}

	/**
	 * Stores the token before setup so HomeActivity starts signed in with it, then waits for its
	 * startup requests and returns the drawer.
	 */
	private View startHome(String token) throws InterruptedException {
		AppPrefs.putPref("pushalltoken", token);
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TestSupport.finishBackground();
		return activity.findViewById(R.id.nav_view);
	}

	@Test
	public void homeStartFillsDrawerHeaderFromGetuser() throws Exception {
		View header = ((NavigationView) startHome(TOKEN)).getHeaderView(0);

		String regId = FirebaseInstanceId.getInstance().getToken();
		// Startup sent the Firebase regId to the server under the account token and also stored it
		// locally.
		assertEquals(regId, server.regIds.get(TOKEN));
		assertEquals(regId, AppPrefs.getPref("regId"));
		assertEquals("Ivan Petrov", ((TextView) header.findViewById(R.id.namemain)).getText().toString());
		assertEquals("ivan@example.org", ((TextView) header.findViewById(R.id.emailmain)).getText().toString());
		Bitmap picture = ((BitmapDrawable) ((ImageView) header.findViewById(R.id.imagemain)).getDrawable()).getBitmap();
		assertEquals(200, picture.getWidth());
		assertEquals(300, picture.getHeight());
	}

	@Test
	public void drawerHeaderLeavesOutEmailEqualToName() throws Exception {
		// A second account whose name equals its email and which has no picture: the header keeps
		// the name and blanks the email line.
		server.addAccount("tok-2", "ivan@example.org", "ivan@example.org", "");
		View header = ((NavigationView) startHome("tok-2")).getHeaderView(0);

		assertEquals("ivan@example.org", ((TextView) header.findViewById(R.id.namemain)).getText().toString());
		assertEquals("", ((TextView) header.findViewById(R.id.emailmain)).getText().toString());
	}

	@Test
	public void homeStartWithUnknownTokenSignsOut() throws Exception {
		// The server has no account for stale, so the app signs out, clearing pushalltoken and
		// setting destroy.
		startHome("stale");

		assertTrue(ShadowToast.showedToast("Необходима повторная авторизация"));
		assertEquals("", AppPrefs.getPref("pushalltoken"));
		assertEquals("yes", AppPrefs.getPref("destroy"));
	}

	@Test
	public void signOutFromDrawer() throws Exception {
		NavigationView navigationView = (NavigationView) startHome(TOKEN);
		// Clears what setup started, so the next started activity is the one that sign-out
		// launches.
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		navigationView.getMenu().performIdentifierAction(R.id.logout, 0);
		TestSupport.finishBackground();

		assertFalse(server.accounts.containsKey(TOKEN));
		for (String key : new String[]{"regId", "token", "pushalltoken"}) {
			assertEquals("", AppPrefs.getPref(key));
		}
		assertEquals("yes", AppPrefs.getPref("destroy"));
		assertEquals("Выход из системы", ShadowToast.getTextOfLatestToast());
		Intent launcher = TestSupport.nextStartedActivity();
		assertEquals(FullscreenActivity.class.getName(), launcher.getComponent().getClassName());
		// Exactly NEW_TASK and CLEAR_TASK: the launcher replaces the whole task, so Back cannot
		// return to home.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags());
	}

	private void refreshToken() throws InterruptedException {
		Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getContext().getPackageName());
		// The manifest must route the instance-id event to MyInstanceIDListenerService, which is
		// then started as the system would start it.
		assertEquals(MyInstanceIDListenerService.class.getName(),
				app.getContext().getPackageManager().resolveService(event, 0).serviceInfo.name);
		Robolectric.buildService(MyInstanceIDListenerService.class, event).create().startCommand(0, 1);
		TestSupport.finishBackground();
	}

	@Test
	public void tokenRefreshIsStoredAndSentWhenSignedIn() throws Exception {
		AppPrefs.putPref("pushalltoken", TOKEN);
		refreshToken();

		String regId = FirebaseInstanceId.getInstance().getToken();
		assertEquals(regId, AppPrefs.getPref("regId"));
		assertEquals(regId, server.regIds.get(TOKEN));
	}

	@Test
	public void tokenRefreshSignedOutStaysLocal() throws Exception {
		// With no pushalltoken the new regId is stored, but no request at all reaches the server.
		refreshToken();

		assertEquals(FirebaseInstanceId.getInstance().getToken(), AppPrefs.getPref("regId"));
		assertTrue(server.requests.isEmpty());
	}

	/**
	 * The reply doubles as the assertion message, so a failure names its row.
	 */
	private static void assertParsed(String reply, String flag, String errorcode, String error, String warning) {
		Map<String, String> parsed = AppUtil.parseServerResponse(reply);
		assertEquals(reply, flag, parsed.get("flag"));
		assertEquals(reply, errorcode, parsed.get("errorcode"));
		assertEquals(reply, error, parsed.get("error"));
		assertEquals(reply, warning, parsed.get("warning"));
	}

	@Test
	public void serverRepliesAreParsed() {
		String noConnection = "Проблемы соединения с сервером";
		// Known error codes keep their code and map to a message; an unknown code like overload
		// leaves errorcode empty, and any reply without success, non-JSON and empty ones included,
		// has flag 0 and the connection error text as its default error.
		assertParsed("{\"error\":\"Google_Auth_Error\"}", "0", "Google_Auth_Error", "Ошибка при авторизации через Google, повторите попытку", "");
		assertParsed("{\"error\":\"wrong_token\"}", "0", "wrong_token", "Необходима повторная авторизация", "");
		assertParsed("{\"error\":\"auth_error\"}", "0", "auth_error", "Ошибка при аутентификации", "");
		assertParsed("{\"error\":\"overload\"}", "0", "", noConnection, "");
		// The warning's wording depends on whether success came with it.
		assertParsed("{\"success\":\"ok\",\"warning\":\"merged\"}", "1", "", noConnection,
				"Успешный вход, однако было произведено объединение с уже имеющимся устройством");
		assertParsed("{\"warning\":\"merged\"}", "0", "", noConnection, "Было произведено объединение с уже имеющимся устройством");
		assertParsed("<html>502</html>", "0", "", noConnection, "");
		assertParsed("", "0", "", noConnection, "");

		// Replies carrying token or user count as success and store their values in AppPrefs as a
		// side effect.
		assertParsed("{\"token\":\"t9\"}", "1", "", noConnection, "");
		assertEquals("t9", AppPrefs.getPref("pushalltoken"));
		assertParsed("{\"user\":{\"name\":\"Ivan\",\"email\":\"i@example.org\",\"picture\":\"p.png\"}}", "1", "", noConnection, "");
		assertEquals("Ivan", AppPrefs.getPref("username"));
		assertEquals("i@example.org", AppPrefs.getPref("useremail"));
		assertEquals("p.png", AppPrefs.getPref("userpic"));
	}
}
