/*
 * Shows a page in a JavaScript-enabled WebView. When its KBTwitterWebViewClient reports a link,
 * the link goes back to the caller as result data with result code 200, and the activity closes.
 */
package com.dratenix.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import biz.solvalor.utils.twitter.KBTwitterWebViewClient;
import biz.solvalor.utils.twitter.KBTwitterWebViewClient.KBTwitterWebViewClientListener;

@SuppressLint("SetJavaScriptEnabled")
public class TwitterActivity extends Activity implements KBTwitterWebViewClientListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.dratenix.social.R.layout.web_screen);
		
		WebView web = (WebView) findViewById(com.dratenix.social.R.id.webview);
		KBTwitterWebViewClient client = new KBTwitterWebViewClient();
		client.setListener(this);
		
		web.getSettings().setJavaScriptEnabled(true);
		web.setHorizontalScrollBarEnabled(false);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		Intent intent = getIntent();
		// The caller must put the address under the "url" extra as a String; any other type fails
		// the cast.
		String loadMe = (String) intent.getSerializableExtra("url");
		web.loadUrl(loadMe);
		// The listener was set above, so publishLink can finish this activity when the client
		// reports a link.
		web.setWebViewClient(client);
	}
	
	@Override
	public void publishLink(String link)
	{
		Intent intent = new Intent();
		intent.setData(Uri.parse(link));
		setResult(200, intent);
		this.finish();
	}
}
