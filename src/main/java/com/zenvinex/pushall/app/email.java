package com.zenvinex.pushall.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

public class email extends AppCompatActivity {

	private WebView webView;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		context = this;

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		webView = findViewById(R.id.emailwebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setSupportZoom(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the token itself is not written to the log
				Log.d("Email Login", url.startsWith("token://") ? "token://" : url);
				if (url.substring(0, 8).equals("token://")) {
					String token = url.substring(8);
					AppPrefs.putPref("pushalltoken",token);
					Intent intent = new Intent(context, HomeActivity.class);
					// NEW_TASK together with CLEAR_TASK empties the task, so Back from
					// HomeActivity does not return to this login page.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					try {
						CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
						builder.setToolbarColor(ContextCompat.getColor(app.getContext(), R.color.blue));
						builder.build().launchUrl(context, Uri.parse(url));
					} catch (Exception e) {
						//ignore any exception
						e.printStackTrace();
					}
				}
					// The method returns true on both branches, so the WebView never navigates on
					// its own.
					return true;
			}
		});

		// The device description carries type "3", the Firebase registration token, the device
		// model and the app's version name. The version name stays empty if the package lookup
		// fails.
		JSONObject mobileauth = new JSONObject();
		try {
			mobileauth.put("type", "3");
			mobileauth.put("regId", FirebaseInstanceId.getInstance().getToken());
			mobileauth.put("name", Build.MODEL);
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				//nothing to do...
			}
			mobileauth.put("version", versionName);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// On recreation the previous page is restored and the auth URL is not loaded again.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl("https://push-service.example/mobilecatalog.php?androidwebview=1&type=auth&mobileauth=" + mobileauth.toString());
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save webView state
		webView.saveState(outState);
	}

}
