package games.coresdk;

import android.app.Activity;

/**
 * Java interface for communicate with Deep Link
 */
public class DeepLink {

  /**
   * Start the Deep Link interface with some url
   */
  public static void openURL(Activity activity, String url, DeepLinkCallback callback) {
    // The callback is kept statically, so a later call replaces the earlier one before it has been
    // answered.
    DeepLinkManager.openURL(activity, url, callback);
  }

}
