package com.zenvinex.pushall.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.n;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A simple {@link n} subclass.
 */
public class catalog extends n {

	private WebView webView;

	public catalog() {
		// Required empty public constructor
	}

	private String firstParam;
	private String secondParam;

	private CatalogListener listener;


	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);

		webView = (WebView) view.findViewById(R.id.infragment_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setSupportZoom(true);

		Boolean useCustomTabs = PreferenceManager.getDefaultSharedPreferences(app.getContext())
				.getBoolean("use_custom_tabs_webview", true);
		if (useCustomTabs) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					android.support.a.a.a_2 builder = new android.support.a.a.a_2();
					builder.a(android.support.v4.b.b.c(app.getContext(), R.color.blue));
					builder.a().a(i(), Uri.parse(url));
					return true;
				}
			});
		}
		String token = AppPrefs.getPref("pushalltoken");

		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl("https://push-service.example/mobilecatalog.php?androidwebview=1&token=" + token);
		}

		return view;
	}

	@Override
	public void e(Bundle outState) {
		// save webView state
		webView.saveState(outState);
	}


	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		if (g() != null) {
			firstParam = g().getString("param1");
			secondParam = g().getString("param2");
		}
	}

	@Override
	public void a(Context context) {
		super.a(context);
	}

	@Override
	public void b() {
		super.b();
		listener = null;
	}

	public interface CatalogListener {

	}
}
