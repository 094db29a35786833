package games.coresdk.util;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Util class for supports two deep link calls, with or without a path
 */
public class DeepLinkHelper {
  private static final String DEEP_LINK_SCHEME = "coresdk";
  private static final String DEEP_LINK_HOST = "coresdk.games";


  public static String getDeepLinkURL(Activity activity) {
    return getDeepLinkURL(activity, "");
  }

  public static String getDeepLinkURL(Activity activity, @NonNull String path) {
    String packageName = activity.getPackageName();
    // With an empty path, the result has no trailing slash after the package name.
    if (path.isEmpty()) {
      return String.format("%s://%s/%s", DEEP_LINK_SCHEME, DEEP_LINK_HOST, packageName);
    } else {
      return String.format("%s://%s/%s/%s", DEEP_LINK_SCHEME, DEEP_LINK_HOST, packageName, path);
    }
  }


}
