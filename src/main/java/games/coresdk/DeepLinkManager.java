/*
 * Keeps one callback across a WebView deep-link round trip: openURL stores it and starts
 * DeepLinkActivity, and receiveData later hands it the returned URI as a string. A new openURL
 * call replaces the stored callback.
 */
package games.coresdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.coresdk.activity.DeepLinkActivity;

/**
 * Java bridge Manager between the Deep Link API and Android DeepLink Activity.
 */
public class DeepLinkManager {
  private static DeepLinkCallback callback;

  public static void openURL(Activity activity, String url, DeepLinkCallback callback) {
    DeepLinkManager.callback = callback;
    DeepLinkActivity.launch(activity, url);
  }

  public static void receiveData(Intent data) {
    if (callback != null) {
      Uri uri = data == null ? null : data.getData();
      // A null intent, or an intent without data, is reported as an empty string rather than null.
      String deepLinkReceived = uri == null ? "" : uri.toString();
      callback.onSuccess(deepLinkReceived);
    }
  }

}
