package com.priterex.booklib;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the assets page named by the "Url" extra under the "Title" extra.
 */
public class WebPageViewActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView Browser = new WebView(this);
		setContentView(Browser);
		setTitle(getIntent().getStringExtra("Title"));
		Browser.loadUrl("file:///android_asset/" + getIntent().getStringExtra("Url"));
	}
}
