/*
 * Drives the deep-link sign-in flow with Robolectric activity controllers: DeepLink.openURL starts
 * DeepLinkActivity, which starts WebViewController to show the page. A redirect to the app's deep
 * link brings DeepLinkActivity back, and it hands the link to the callback and finishes.
 * nextStarted takes each started intent, checking its target and that the manifest resolves it.
 * returnTo replays Android's return to the paused activity, and webViewOf digs the WebView out of
 * the layout. The callback appends to delivered, which the tests compare.
 */
package games.coresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import games.coresdk.activity.DeepLinkActivity;
import games.coresdk.util.DeepLinkHelper;
import games.coresdk.util.WebViewController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
  private static final String PAGE = "https://accounts.example/sign-in";

  private Activity game;
  private final List<String> delivered = new ArrayList<>();
  private final DeepLinkCallback callback = delivered::add;

  @Before
  public void setUp() {
    game = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** The intent that the activity started last, which the manifest must resolve. */
  private Intent nextStarted(Activity from, Class<?> expected) {
    // getNextStartedActivity removes the intent from the shadow's queue, so each call moves on to
    // the next start.
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    assertNotNull(from.getPackageManager().resolveActivity(intent, 0));
    return intent;
  }

  /** As Android brings the paused DeepLinkActivity back to the front with a new intent. */
  private static void returnTo(ActivityController<DeepLinkActivity> deepLink, Intent intent) {
    deepLink.pause().stop().restart().newIntent(intent).resume();
  }

  private static WebView webViewOf(Activity web) {
    ViewGroup content = web.findViewById(android.R.id.content);
    // The WebView is the first child of the layout that is itself the content view's first child.
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  @Test
  public void openURLHandsTheRedirectedDeepLinkToTheCallback() {
    DeepLink.openURL(game, PAGE, callback);
    ActivityController<DeepLinkActivity> deepLink =
        Robolectric.buildActivity(DeepLinkActivity.class, nextStarted(game, DeepLinkActivity.class)).setup();
    Activity web = Robolectric.buildActivity(WebViewController.class,
        nextStarted(deepLink.get(), WebViewController.class)).setup().get();
    WebView webView = webViewOf(web);
    assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

    // The app's own deep link plus a query; the whole string, query included, is what reaches the
    // callback.
    String link = DeepLinkHelper.getDeepLinkURL(game, "signed-in") + "?token=abc";
    // true means the WebView does not load the link; WebViewController starts DeepLinkActivity
    // with it instead, which nextStarted then checks.
    assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
    returnTo(deepLink, nextStarted(web, DeepLinkActivity.class));

    assertEquals(Collections.singletonList(link), delivered);
    assertTrue(deepLink.get().isFinishing());
  }

  @Test
  public void otherURLsAreLeftToTheWebView() {
    WebViewController.loadURL(game, PAGE);
    Activity web = Robolectric.buildActivity(WebViewController.class, nextStarted(game, WebViewController.class))
        .setup().get();
    WebView webView = webViewOf(web);

    assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://accounts.example/next"));
    // A deep link whose path names another package is also left to the WebView, and neither URL
    // starts an activity.
    assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "coresdk://coresdk.games/other.app"));
    assertNull(shadowOf(web).getNextStartedActivity());
  }

  @Test
  public void deepLinkActivityClosesWithoutAURLAndGivesEmptyWhenNoDataReturns() {
    // An empty URL, and both activities started with no intent data, finish at once and deliver
    // nothing.
    DeepLink.openURL(game, "", callback);
    assertTrue(Robolectric.buildActivity(DeepLinkActivity.class, nextStarted(game, DeepLinkActivity.class))
        .setup().get().isFinishing());
    assertTrue(Robolectric.buildActivity(DeepLinkActivity.class).setup().get().isFinishing());
    assertTrue(Robolectric.buildActivity(WebViewController.class).setup().get().isFinishing());
    assertTrue(delivered.isEmpty());

    DeepLink.openURL(game, PAGE, callback);
    ActivityController<DeepLinkActivity> deepLink =
        Robolectric.buildActivity(DeepLinkActivity.class, nextStarted(game, DeepLinkActivity.class)).setup();
    nextStarted(deepLink.get(), WebViewController.class);
    // A return intent with no data makes the callback receive an empty string, once.
    returnTo(deepLink, new Intent(game, DeepLinkActivity.class));

    assertEquals(Collections.singletonList(""), delivered);
    assertTrue(deepLink.get().isFinishing());
  }

  @Test
  public void deepLinkURLIsThePackageWithOrWithoutAPath() {
    // Scheme coresdk, host coresdk.games and the app's package as path; a path argument such as
    // done is appended after a slash.
    assertEquals("coresdk://coresdk.games/games.coresdk", DeepLinkHelper.getDeepLinkURL(game));
    assertEquals("coresdk://coresdk.games/games.coresdk/done", DeepLinkHelper.getDeepLinkURL(game, "done"));
  }

  @Test
  public void loadURLOpensTheWebViewWithHeadersIgnoresBackAndCleansUpOnDestroy() {
    Bundle headers = new Bundle();
    // Headers passed in a Bundle reach loadUrl as a map of additional HTTP headers.
    headers.putString("Authorization", "Bearer t");
    WebViewController.loadURL(game, PAGE, headers);
    ActivityController<WebViewController> web =
        Robolectric.buildActivity(WebViewController.class, nextStarted(game, WebViewController.class)).setup();
    WebView webView = webViewOf(web.get());
    ViewGroup layout = (ViewGroup) webView.getParent();

    assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    assertEquals(Collections.singletonMap("Authorization", "Bearer t"),
        shadowOf(webView).getLastAdditionalHttpHeaders());
    // Back is ignored, so the activity keeps running.
    web.get().onBackPressed();
    assertFalse(web.get().isFinishing());

    // Destroying takes the WebView out of its layout and calls its destroy.
    web.pause().stop().destroy();
    assertEquals(0, layout.getChildCount());
    assertTrue(shadowOf(webView).wasDestroyCalled());
  }
}
