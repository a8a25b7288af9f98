/*
 * Shows one web page in a WebView with a close button. The URL is a static shared by all
 * instances, so setStartURL must run before the activity starts; until then the URL is "".
 */
package com.velviren;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * Shows the page set by setStartURL inside the app
 */
public class WebViewActivity extends Activity {

	private static String startURL = "";

	public static void setStartURL(String url) {
		startURL = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		WebView webView = (WebView) findViewById(R.id.webview);
		// A WebViewClient keeps followed links inside this WebView instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(startURL);
		findViewById(R.id.wv_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
