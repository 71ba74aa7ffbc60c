/*
 * Watches WebView page loads and, when a URL starts with the configured Twitter callback URL,
 * passes the full URL, query included, to the TwitterActivity given to setListener.
 */
package biz.solvalor.utils.twitter;

import android.graphics.Bitmap;
import android.webkit.WebView;

import biz.solvalor.utils.web.KBWebViewClient;

import com.dratenix.social.R;
import com.dratenix.social.TwitterActivity;

public class KBTwitterWebViewClient
  extends KBWebViewClient
{
  private TwitterActivity listener;
  
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    super.onPageStarted(view, url, favicon);
    
    try
    {
      String callback = view.getResources().getString(R.string.twitter_url_callback);
      // A prefix match, so any query parameters after the callback URL are passed along as well.
      if (url.startsWith(callback)) {
        this.listener.publishLink(url);
      }
    }
    catch (Exception ex) {}
  }
  
  public void setListener(TwitterActivity listener)
  {
    this.listener = listener;
  }
  
  public interface KBTwitterWebViewClientListener
  {
    void publishLink(String link);
  }
}
