/*
 * Works in two phases driven by onResume: the first resume reads the URL extra, sets
 * intentLaunched and opens WebViewController. When WebViewCustomClient starts this activity again
 * with the deep link as intent data, the next resume passes that intent to DeepLinkManager and
 * finishes. intentLaunched is saved with the instance state, so a recreated activity goes straight
 * to delivery instead of reopening the page.
 */
package games.coresdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import games.coresdk.DeepLinkManager;
import games.coresdk.util.WebViewController;

/**
 * Deep Link Activity: Opens a new Activity with just a WebView to the URL selected wait for the
 * finalization of the session and returns de URL of the Deep Link that started the WebView
 */
public class DeepLinkActivity extends Activity {
  private static final String EXTRA_AUTHORIZE_URL = "games.coresdk.activity.EXTRA_AUTHORIZE_URL";
  private static final String EXTRA_INTENT_LAUNCHED = "games.coresdk.activity.EXTRA_INTENT_LAUNCHED";
  private static final String TAG = DeepLinkActivity.class.getSimpleName();

  private boolean intentLaunched;

  private void deliverData(Intent data) {
    DeepLinkManager.receiveData(data);
  }

  private void handleResumeIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    // If the first resume has no extras or no URL, the activity finishes and the callback is never
    // called.
    if (!intentLaunched && extras == null) {
      finish();
    } else if (!intentLaunched) {
      final String url = extras.getString(EXTRA_AUTHORIZE_URL);
      if (url == null || url.isEmpty()) {
        finish();
      } else {
        intentLaunched = true;
        launchURL(url);
      }
    } else {
      // Once launched, the current intent has been replaced in onNewIntent and carries the deep
      // link as its data.
      deliverData(intent);
      finish();
    }
  }

  public static void launch(@NonNull Context context, @NonNull String url) {
    final Intent deepIntent = new Intent(context, DeepLinkActivity.class);

    deepIntent.putExtra(EXTRA_AUTHORIZE_URL, url);
    // CLEAR_TOP with SINGLE_TOP reuses an instance already on top and clears activities above it,
    // so the return goes through onNewIntent rather than a new instance.
    deepIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    context.startActivity(deepIntent);
  }

  private void launchURL(String url) {
    WebViewController.loadURL(this, url);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      // Restoring the flag keeps a recreated activity from treating the resume as a first launch.
      intentLaunched = savedInstanceState.getBoolean(EXTRA_INTENT_LAUNCHED, false);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(EXTRA_INTENT_LAUNCHED, intentLaunched);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // Without setIntent, getIntent in onResume would still return the launch intent and the
    // deep-link data would be lost.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // onResume also runs after onNewIntent, so this single call handles both the first start and
    // the return.
    handleResumeIntent(getIntent());
  }

}
