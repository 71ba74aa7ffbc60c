/*
 * Keeps link navigation inside the WebView that uses it, and tracks page loading in one static
 * flag that every instance shares.
 */
package biz.solvalor.utils.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class KBWebViewClient extends WebViewClient {
	
	private static boolean isLoading = false;
	
	@Override
    public void onPageFinished(WebView view, String url) {
        isLoading = false;
    }
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if( !isLoading )
		{
			isLoading = true;
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		isLoading = false;
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	
		// Loading the URL in the same view and returning true keeps the link from being handed to
		// another app.
		view.loadUrl(url);
		
        return true;
        
    }

}
