package example

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.solsabex.sdk.android.AnalyticsBuilder
import games.coresdk.DeepLink
import games.coresdk.activity.DeepLinkActivity
import games.coresdk.util.DeepLinkHelper
import games.coresdk.util.WebViewController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: a game's own Activity using both libraries, run under Robolectric in place
 * of a device, against the collector stand-in on port -Dcollector.port (8080 by default).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleGame {

    @Test
    fun play() {
        // The default 8080 matches the default of Collector's main.
        val port = System.getProperty("collector.port", "8080")
        AnalyticsBuilder.apiUrl = "http://127.0.0.1:$port/api/trace/request"
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()

        val tracker = AnalyticsBuilder.build(game, "example-app-key")
        println("login(player-1): " + tracker.login("player-1", "platform-7"))
        println("charge(order-1, USD, 300): " + tracker.charge("order-1", "USD", 300, "gem pack"))
        // A lower-case currency is refused, so this prints false.
        println("charge(order-2, usd, 300): " + tracker.charge("order-2", "usd", 300, "gem pack"))
        // a player logs out seconds later; each message reads the user when its own thread sends it
        Thread.sleep(1000)
        println("logout(): " + tracker.logout())
        // After logout the user is empty, so this charge is refused.
        println("charge(order-3, USD, 300): " + tracker.charge("order-3", "USD", 300, "gem pack"))

        DeepLink.openURL(game, "https://accounts.example/sign-in") { println("deep link received: $it") }
        // Android starts DeepLinkActivity, which opens the WebView
        val deepLink = Robolectric.buildActivity(DeepLinkActivity::class.java, shadowOf(game).nextStartedActivity).setup()
        val web = Robolectric.buildActivity(WebViewController::class.java, shadowOf(deepLink.get()).nextStartedActivity).setup().get()
        // the page's part: it redirects to the app's deep link
        val webView = (web.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // The redirect targets the app's own deep link, which the WebView client hands back rather
        // than loading.
        val redirect = DeepLinkHelper.getDeepLinkURL(game, "signed-in") + "?token=abc123"
        println("page redirects to: $redirect")
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect)
        // DeepLinkActivity comes back to the front with that intent and delivers the link to the
        // callback.
        deepLink.pause().stop().restart().newIntent(shadowOf(web).nextStartedActivity).resume()

        Thread.sleep(2000) // the tracker's messages go out on their own threads
    }
}
