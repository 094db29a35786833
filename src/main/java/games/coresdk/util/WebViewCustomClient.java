package games.coresdk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.coresdk.activity.DeepLinkActivity;

/**
 * Client to use inside the WebView to catch the redirection to a Deep Link
 */
class WebViewCustomClient extends WebViewClient {

  private Activity activity;

  WebViewCustomClient(Activity activity) {
    this.activity = activity;
  }

  /**
   * Method for handle the deep link intent caught inside the url of the WebView
   */
  void handleDeepLink(String url) {
    // The deep link goes to DeepLinkActivity, which is already running, so it reaches onNewIntent
    // with the link as its data.
    Uri uri = Uri.parse(url);
    Intent deepLinkIntent = new Intent(activity, DeepLinkActivity.class);
    deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    deepLinkIntent.setData(uri);
    activity.startActivity(deepLinkIntent);
  }

  /**
   * Method to check if the URL is calling the Deep Link to close the WebView
   */
  boolean isDeepLink(String urlToCheck) {
    String deepLinkURL = DeepLinkHelper.getDeepLinkURL(activity);
    return urlToCheck.startsWith(deepLinkURL);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning true stops the WebView from trying to load the custom-scheme link itself.
    if (isDeepLink(url)) {
      handleDeepLink(url);
      return true;//this is to avoid webView to look for "coresdk://..." page
    }
    return super.shouldOverrideUrlLoading(view, url);
  }
}
