/*
 * Hosts a full-screen WebView in its own activity. loadURL starts it with the URL, and optional
 * headers, as extras. onCreate builds the WebView and its layout, the first onResume loads the
 * page, and onDestroy flushes cookies and tears the view down. urlLoaded makes each instance load
 * its URL once, so later resumes do not reload. Navigation goes through WebViewCustomClient, which
 * turns a deep-link redirect into a start of DeepLinkActivity.
 */
package games.coresdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller to create the WebView and load the URL asynchronously based on the lifecycle of the
 * main activity.
 */
public class WebViewController extends Activity {

  private static final String EXTRA_URL = "games.coresdk.util.WebViewController.EXTRA_URL";
  private static final String EXTRA_HEADERS = "games.coresdk.util.WebViewController.EXTRA_HEADERS";
  private static String TAG = WebViewController.class.getSimpleName();

  /**
   * Always set to this in onCreate; it is used as the context and for runOnUiThread.
   */
  private Activity activity;
  /**
   * Cleared in onCreate and set by launchImpl; it stops onResume from loading the page again.
   */
  private boolean urlLoaded;
  private WebView webView;
  /**
   * Created lazily in initImpl and added once as content, so the WebView always has a parent to be
   * removed from.
   */
  private FrameLayout layout = null;

  private void destroyImpl() {
    // Flush and stop browser activity
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Cookies are written to storage before the WebView is destroyed, so session cookies outlive
      // it; before Lollipop this is done through CookieSyncManager.
      CookieManager.getInstance().flush();
    } else {
      CookieSyncManager.createInstance(activity).sync();
    }

    // Loading is stopped before the view is detached and destroyed.
    webView.stopLoading();

    // Destroy WebView
    layout.removeView(webView);
    webView.destroy();
    webView = null;
  }

  private void handleResumeIntent(Intent intent) {
    final Bundle extras = intent.getExtras();

    // A start without extras finishes the activity without showing a page.
    if (extras == null) {
      finish();
    } else {
      final String url = extras.getString(EXTRA_URL);
      final Bundle headers = extras.getBundle(EXTRA_HEADERS);

      if (url == null || url.isEmpty()) {
        finish();
      } else {
        // onResume already runs on the UI thread, so runOnUiThread runs launchImpl at once; the
        // WebView created the same way in onCreate therefore exists by now.
        activity.runOnUiThread(new Runnable() {

          @Override
          public void run() {
            launchImpl(url, headers);
          }

        });
      }
    }
  }

  // Pass the debuggable flag to WebView
  @SuppressLint("SetJavaScriptEnabled")
  private void initImpl() {
    webView = new WebView(activity);

    // WebView.setWebContentsDebuggingEnabled needs API 19. It is turned on only when the app is
    // marked debuggable, and any lookup failure leaves it off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        String packageName = activity.getPackageName();
        int flags = activity.getPackageManager().getApplicationInfo(packageName, 0).flags;
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          WebView.setWebContentsDebuggingEnabled(true);
        }
      } catch (Exception e) {
        // Do nothing
      }
    }

    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    // The custom client intercepts navigations to the deep-link URL.
    webView.setWebViewClient(new WebViewCustomClient(activity));

    final WebSettings webSettings = webView.getSettings();
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(false);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setJavaScriptEnabled(true);
    // The file-URL access settings need API 16, and the media gesture setting needs API 17.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      webSettings.setAllowUniversalAccessFromFileURLs(false);
      webSettings.setAllowFileAccessFromFileURLs(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        webSettings.setMediaPlaybackRequiresUserGesture(false);
      }
    }
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);

    if (layout == null) {
      layout = new FrameLayout(activity);
      // The layout is added on top of any existing content and fills the whole window.
      activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      layout.setFocusable(true);
      layout.setFocusableInTouchMode(true);
    }

    layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
  }

  private void launchImpl(String url, Bundle headers) {
    // Headers from the Bundle are copied into a map. Bundle.getString returns null for a value
    // that is not a String, so such a header is passed with a null value.
    if (headers == null) {
      webView.loadUrl(url);
    } else {
      Map<String, String> headersString = new HashMap<String, String>();
      for (String key : headers.keySet()) {
        headersString.put(key, headers.getString(key));
      }
      webView.loadUrl(url, headersString);
    }
    urlLoaded = true;
  }

  /**
   * Variant without headers; handleResumeIntent then loads the URL with a plain loadUrl.
   */
  public static void loadURL(@NonNull Context context, @NonNull String url) {
    final Intent intent = new Intent(context, WebViewController.class);

    intent.putExtra(EXTRA_URL, url);

    context.startActivity(intent);
  }

  public static void loadURL(@NonNull Context context, @NonNull String url, @NonNull Bundle headers) {
    final Intent intent = new Intent(context, WebViewController.class);

    intent.putExtra(EXTRA_URL, url);
    intent.putExtra(EXTRA_HEADERS, headers);

    context.startActivity(intent);
  }

  /**
   * Back does not close the page. It is left when DeepLinkActivity is started with CLEAR_TOP,
   * which clears activities above it in the task.
   */
  @Override
  public void onBackPressed() {
    // Do nothing
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A fresh instance must load its URL on its first resume.
    urlLoaded = false;
    activity = this;
    // Called on the UI thread, runOnUiThread runs initImpl at once, before onResume.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        initImpl();
      }

    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // onDestroy runs on the UI thread, so destroyImpl runs right away.
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        destroyImpl();
      }

    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // After the first load, later resumes, for example on returning from background, leave the
    // page as it is.
    if (!urlLoaded) {
      handleResumeIntent(getIntent());
    }
  }

}
