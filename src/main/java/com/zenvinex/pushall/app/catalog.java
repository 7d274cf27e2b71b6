/*
 * Fragment that shows the server's mobile catalog page in a WebView and passes the stored token in
 * the query string. While the "use_custom_tabs_webview" setting is on (the default), every link
 * followed inside the page opens in a Custom Tab instead. When the fragment is recreated, the
 * saved WebView state is restored in place of a fresh load.
 */
package com.zenvinex.pushall.app;

import android.content.Context;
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
 * A simple {@link Fragment} subclass.
 */
public class catalog extends Fragment {

	private WebView webView;

	public catalog() {
		// Required empty public constructor
	}

	private String firstParam;
	private String secondParam;

	private CatalogListener listener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = view.findViewById(R.id.infragment_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setSupportZoom(true);

		boolean useCustomTabs = PreferenceManager.getDefaultSharedPreferences(app.getContext())
				.getBoolean("use_custom_tabs_webview", true);
		if (useCustomTabs) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.setToolbarColor(ContextCompat.getColor(app.getContext(), R.color.blue));
					builder.build().launchUrl(getContext(), Uri.parse(url));
					// Returning true keeps the WebView from loading the URL itself.
					return true;
				}
			});
		}
		// The token is empty until some login has stored one, and the URL then ends with "token=".
		String token = AppPrefs.getPref("pushalltoken");

		// restoreState brings back the previous page and history, so the token is not read into a
		// new URL.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl("https://push-service.example/mobilecatalog.php?androidwebview=1&token=" + token);
		}

		return view;
	}

	/**
	 * saveState writes the WebView's history into the bundle that onCreateView reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save webView state
		webView.saveState(outState);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			firstParam = getArguments().getString("param1");
			secondParam = getArguments().getString("param2");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	public interface CatalogListener {

	}
}
