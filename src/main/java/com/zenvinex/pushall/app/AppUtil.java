/*
 * Talks to the push server and applies its replies on the device. postForm and postRegIdStatus
 * send URL-encoded POST bodies built from a map. parseServerResponse turns a JSON reply into a
 * flag, warning and error map and saves the token and user profile through AppPrefs. The shortcut
 * methods publish or clear launcher shortcuts that open HomeActivity on a chosen page. The network
 * methods block, so on Android they must run off the main thread, as OpenBroadcastReceiver does
 * with an AsyncTask.
 */
package com.zenvinex.pushall.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AppUtil {

	/**
	 * Posts p as a form to url and returns the whole reply body with its line breaks dropped. It
	 * returns the empty string when the status is not 200 or any I/O step fails, and
	 * parseServerResponse reads that empty result as a connection problem.
	 */
	static String postForm(String url, Map<String, String> p) {

		String json = "";

		try {
			URL connectUrl = new URL(url);
			StringBuilder bodyBuilder = new StringBuilder();
			Iterator<Map.Entry<String, String>> iterator = p.entrySet().iterator();
			// constructs the POST body using the parameters
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				// Only values are URL-encoded, and keys are appended as given. For example, {a="x
				// y"} becomes "a=x+y". For a HashMap the parameter order follows the map and is
				// not fixed.
				bodyBuilder.append(param.getKey()).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				if (iterator.hasNext()) {
					bodyBuilder.append('&');
				}
			}

			String body = bodyBuilder.toString();
			// getBytes uses the platform default charset, which on Android is UTF-8 and matches
			// the Content-Type header below.
			byte[] bytes = body.getBytes();
			// Send POST output.
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// Fixed-length streaming sends the body unbuffered and expects exactly
				// bytes.length bytes to be written.
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");

				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(bytes);

				InputStream response = conn.getInputStream();
				InputStreamReader isReader = new InputStreamReader(response);
				StringBuilder sb = new StringBuilder();
				BufferedReader bufReader = new BufferedReader(isReader);
				String line = bufReader.readLine();
				while (line != null) {
					sb.append(line);
					line = bufReader.readLine();
				}
				out.close();
				// The body has already been read by this point, but it is kept only for a 200
				// status.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					json = sb.toString();
				}
			} finally {
				// disconnect runs on every path, including when opening, writing or reading
				// throws.
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (IOException e) {
			// Any IOException ends up here, including MalformedURLException from new URL, and json
			// then stays empty.
			Log.e("AppUtil", "Error in sharing with App Server: " + e);
		}

		return json;
	}

	/**
	 * Reports a status for notification lid of device regId to the setstatus endpoint and returns
	 * a readable result line. Only the response code is examined, and the reply body is never
	 * read. OpenBroadcastReceiver calls it with status "2".
	 */
	String postRegIdStatus(String regId, String lid, String status) {
		Map<String, String> p = new HashMap<>();
		p.put("regid", regId);
		p.put("lid", lid);
		p.put("status", status);
		Log.e("AppUtil", "SETSTATUS " + status + " lid:" + lid + " regId:" + regId);

		String result = "";

		try {
			URL connectUrl = null;
			try {
				connectUrl = new URL("https://push-service.example/api.php?type=setstatus");
			} catch (MalformedURLException e) {
				Log.e("AppUtil", "URL Connection Error: https://push-service.example/push.php?shareRegId=1", e);
			}

			StringBuilder bodyBuilder = new StringBuilder();
			Iterator<Map.Entry<String, String>> iterator = p.entrySet().iterator();
			// constructs the POST body using the parameters
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				bodyBuilder.append(param.getKey())
						.append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				if (iterator.hasNext()) {
					bodyBuilder.append('&');
				}
			}

			String body = bodyBuilder.toString();
			byte[] bytes = body.getBytes();
			// Send POST output.
			HttpURLConnection conn = null;
			try {
				assert connectUrl != null;
				conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setRequestProperty("Accept-Encoding", "text/plain");
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();

				// getResponseCode completes the exchange, so the request is actually sent here at
				// the latest.
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					result = "RegId Exit shared with Application Server. ";
				} else {
					result = "Post Failure. Status: " + responseCode;
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (IOException e) {
			// A connection or encoding failure is reported in the returned text as well as in the
			// log.
			result = "Post Failure. Error in sharing with App Server.";
			Log.e("AppUtil", "Error in sharing with App Server: " + e);
		}

		return result;
	}

	/**
	 * Maps a JSON reply to four entries: flag ("1" for success, else "0"), warning, error and
	 * errorcode. Empty input, text that is not JSON, and an unknown "error" value all keep flag
	 * "0" and the default connection message. As a side effect it stores the token and user fields
	 * it finds.
	 */
	static Map<String, String> parseServerResponse(String jsonString) {
		String flag = "0";
		String warning = "";
		String error = "Проблемы соединения с сервером";
		String errorcode = "";

		if (!jsonString.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				if (jsonObject.has("error")) {
					errorcode = jsonObject.getString("error");
					// Only these three codes survive in errorcode, each with its own message. Any
					// other code is cleared to "", which makes it look the same as a network
					// failure.
					switch (errorcode) {
						case "Google_Auth_Error":
							error = "Ошибка при авторизации через Google, повторите попытку";
							flag = "0";
							break;
						case "wrong_token":
							error = "Необходима повторная авторизация";
							flag = "0";
							break;
						case "auth_error":
							error = "Ошибка при аутентификации";
							flag = "0";
							break;
						default:
							errorcode = "";
							flag = "0";
							error = "Проблемы соединения с сервером";
							break;
					}
				} else {
					String success = "";
					if (jsonObject.has("success")) {
						success = jsonObject.getString("success");
					}
					// The server's warning text is read and then replaced by a fixed message, and
					// which message is used depends on whether success is "ok".
					if (success.equals("ok")) {
						flag = "1";
						if (jsonObject.has("warning")) {
							warning = jsonObject.getString("warning");
							warning = "Успешный вход, однако было произведено объединение с уже имеющимся устройством";
						}
					} else if (jsonObject.has("warning")) {
						warning = jsonObject.getString("warning");
						warning = "Было произведено объединение с уже имеющимся устройством";
					}

					// A token on its own sets flag "1" even without success "ok". For example,
					// {"token":"t"} yields flag "1" and an empty warning, while error still holds
					// the default message, so callers must check flag rather than error.
					if (jsonObject.has("token")) {
						String token = jsonObject.getString("token");
						flag = "1";
						AppPrefs.putPref("pushalltoken",token);
						Log.e("PushAll", "pushalltoken received");
					}

					// name, picture and email are all required. If one is missing, getString
					// throws, and the catch keeps flag "1" along with any prefs already written.
					// For example, a user object without "email" stores only name and picture.
					if (jsonObject.has("user")) {
						flag = "1";
						JSONObject userObject = jsonObject.getJSONObject("user");
						AppPrefs.putPref("username", userObject.getString("name"));
						AppPrefs.putPref("userpic", userObject.getString("picture"));
						AppPrefs.putPref("useremail", userObject.getString("email"));
					}

				}
			} catch (JSONException ex) {
				// keep the values parsed so far
			}
		}

		Map<String, String> result = new HashMap<>();
		result.put("flag", flag);
		result.put("warning", warning);
		result.put("error", error);
		result.put("errorcode", errorcode);

		return result;
	}

	/**
	 * Replaces the app's dynamic launcher shortcuts with four entries that target HomeActivity
	 * with a "page" extra of history, catalog, subs or lk. It does nothing below API 25, where
	 * ShortcutManager is unavailable.
	 */
	static void addDynamicShortcuts() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			Context context = app.getContext();
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

			// The same Intent object goes to all four builders, and its "page" extra is
			// overwritten between them.
			Intent intent1 = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, HomeActivity.class);
			intent1.putExtra("page", "history");
			ShortcutInfo shortcut1 = new ShortcutInfo.Builder(context, "id1")
					.setShortLabel("История")
					.setLongLabel("История уведомлений")
					.setIcon(Icon.createWithResource(context, R.drawable.history))
					.setIntent(intent1)
					.build();

			intent1.putExtra("page", "catalog");

			ShortcutInfo shortcut2 = new ShortcutInfo.Builder(context, "id2")
					.setShortLabel("Каталог")
					.setLongLabel("Каталог каналов")
					.setIcon(Icon.createWithResource(context, R.drawable.catalog))
					.setIntent(intent1)
					.build();

			intent1.putExtra("page", "subs");

			ShortcutInfo shortcut3 = new ShortcutInfo.Builder(context, "id3")
					.setShortLabel("Подписки")
					.setLongLabel("Ваши подписки")
					.setIcon(Icon.createWithResource(context, R.drawable.subs))
					.setIntent(intent1)
					.build();

			intent1.putExtra("page", "lk");

			ShortcutInfo shortcut4 = new ShortcutInfo.Builder(context, "id4")
					.setShortLabel("Личный кабинет")
					.setLongLabel("Ваш личный кабинет")
					.setIcon(Icon.createWithResource(context, R.drawable.lk))
					.setIntent(intent1)
					.build();

			// setDynamicShortcuts replaces any dynamic shortcuts already published, so repeated
			// calls do not add duplicates.
			shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut1, shortcut2, shortcut3, shortcut4));
		}
	}


	/**
	 * Clears every dynamic shortcut, using the same API-level guard as addDynamicShortcuts.
	 */
	static void removeDynamicShortcuts() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			Context context = app.getContext();
			ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
			shortcutManager.removeAllDynamicShortcuts();
		}
	}


}
