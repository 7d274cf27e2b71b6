/*
 * Fragment that shows the subscriptions page in a WebView, with the stored pushalltoken in its
 * URL, and sends tapped links to a Custom Tab unless the use_custom_tabs_webview setting is off.
 */
package com.zenvinex.pushall.app;

import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The user's subscriptions page.
 */
public class subs extends Fragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = view.findViewById(R.id.infragment_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// The setting defaults to true, so links go to a Custom Tab until the user turns it off;
		// with it off no client is set and the WebView follows links itself.
		if (PreferenceManager.getDefaultSharedPreferences(app.getContext()).getBoolean("use_custom_tabs_webview", true)) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.setToolbarColor(ContextCompat.getColor(app.getContext(), R.color.blue));
					builder.build().launchUrl(getContext(), Uri.parse(url));
					// Returning true stops the WebView from loading the link itself.
					return true;
				}
			});
		}

		// After a rotation the saved WebView history is restored instead of the page being loaded
		// again.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl("https://push-service.example/subs.php?androidwebview=1&token=" + AppPrefs.getPref("pushalltoken"));
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
	}

}
