/*
 * Runs the tracker under Robolectric against a local HTTP collector and checks what it posts, what
 * it refuses and what it keeps in its SQLite tables. Before each test, setUp starts a collector on
 * a free port, points AnalyticsBuilder.apiUrl at it and empties the builder's cached tracker by
 * reflection. Posted bodies go from the collector's queue through awaitMessage into the received
 * list, which later assertions search. storedRows and direct DBHelper queries read the Message and
 * System tables. closedPortUrl makes sends fail so that messages get stored for retry.
 */
package com.solsabex.sdk.android

import android.app.Activity
import android.content.ContentValues
import android.database.sqlite.SQLiteDebug
import com.solsabex.sdk.android.common.DBHelper
import com.solsabex.sdk.android.message.LivenessMessage
import com.solsabex.sdk.android.message.LoginMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.Collector
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    /**
     * Built anew before each test on port 0, so the OS picks a free port for each one.
     */
    private lateinit var collector: Collector
    private lateinit var game: ActivityController<Activity>
    /**
     * Every message awaitMessage accepted in this test, in arrival order; a message taken off the
     * collector's queue while waiting for another one can only be found here afterwards.
     */
    private val received = mutableListOf<JSONObject>()

    @Before
    fun setUp() {
        collector = Collector(0)
        AnalyticsBuilder.apiUrl = collector.url()
        // AnalyticsBuilder keeps the first Tracker of the process: each test starts as a new process
        AnalyticsBuilder::class.java.getDeclaredField("tracker").apply { isAccessible = true }.set(null, null)
        game = Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun tearDown() {
        collector.stop()
    }

    /**
     * Waits for the first message received that matches, keeping the others for later checks.
     * Messages of another device are late retries of an earlier test's tracker, sent to the
     * collector that apiUrl names now, and are left out.
     */
    private fun awaitMessage(seconds: Long = 10, match: (JSONObject) -> Boolean): JSONObject {
        // A message kept by an earlier wait is returned without polling the queue again.
        received.firstOrNull(match)?.let { return it }
        // The deviceId row that Analytics writes to the System table identifies this test's
        // device.
        val deviceId = DBHelper(game.get().application, null).readableDatabase.use { db ->
            db.rawQuery("SELECT value FROM System WHERE key = ?", arrayOf("deviceId")).use { it.moveToFirst(); it.getString(0) }
        }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < deadline) {
            // Polling in 200 ms slices lets the loop recheck the deadline; with nothing queued it
            // simply tries again.
            val body = collector.received.poll(200, TimeUnit.MILLISECONDS) ?: continue
            val json = JSONObject(body)
            // optString falls back to this device's id, so a message with no deviceId field counts
            // as this device's.
            if (json.optString("deviceId", deviceId) != deviceId) continue
            received.add(json)
            if (match(json)) return json
        }
        throw AssertionError("no matching message arrived")
    }

    private fun awaitAction(action: String) = awaitMessage { it.optString("action") == action }

    /**
     * Maps each row's stored JSON body to its number column, the count of failed sends that the
     * retry tests check.
     */
    private fun storedRows(): Map<String, Int> {
        val rows = mutableMapOf<String, Int>()
        DBHelper(game.get().application, null).readableDatabase.use { db ->
            db.rawQuery("SELECT value, number FROM Message", null).use {
                while (it.moveToNext()) rows[it.getString(0)] = it.getInt(1)
            }
        }
        return rows
    }

    private fun closedPortUrl(): String {
        // Binds a free port and closes it at once, so the returned URL names a port with nothing
        // listening and sends to it fail.
        val port = ServerSocket(0).use { it.localPort }
        return "http://127.0.0.1:$port/api/trace/request"
    }

    @Test
    fun buildPostsAppStartWithDeviceAppAndUserFields() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")

        val appStart = awaitAction("appStart")
        assertEquals("key-1", appStart.getString("appKey"))
        assertEquals(tracker.analytics.uuId, appStart.getString("deviceId"))
        assertEquals(tracker.analytics.sessionId, appStart.getString("sessionId"))
        assertEquals("games.coresdk", appStart.getString("packageName"))
        assertEquals(1, appStart.getInt("osType"))
        // No login has happened yet, so the user field goes out empty.
        assertEquals("", appStart.getString("userId"))
        // The liveness watcher is a thread, so it shows up among the live threads bound to this
        // tracker.
        assertTrue(Thread.getAllStackTraces().keys.any { it is LivenessMessage && it.tracker === tracker })
        // the first build wins
        assertSame(tracker, AnalyticsBuilder.build(Robolectric.buildActivity(Activity::class.java).get(), "key-2"))
    }

    @Test
    fun buildRefusesAnEmptyKeyOrABadUrl() {
        // An empty app key is refused with an exception whose message is compared as is.
        assertEquals("缺少必要參數", runCatching { AnalyticsBuilder.build(game.get(), "") }.exceptionOrNull()?.message)
        // With a non-empty key below, that build fails on the URL without a scheme.
        AnalyticsBuilder.apiUrl = "collector without scheme"
        assertEquals("apiUrl不合規範", runCatching { AnalyticsBuilder.build(game.get(), "key") }.exceptionOrNull()?.message)
    }

    @Test
    fun deviceIdIsKeptInTheSystemTable() {
        // Two Analytics from different activities: the device id comes from the shared database
        // and stays the same, while each instance draws its own session id.
        val first = Analytics(game.get())
        val again = Analytics(Robolectric.buildActivity(Activity::class.java).get())

        assertEquals(first.uuId, again.uuId)
        assertNotEquals(first.sessionId, again.sessionId)
        DBHelper(game.get().application, null).readableDatabase
            .rawQuery("SELECT value FROM System WHERE key = ?", arrayOf("deviceId")).use {
                assertTrue(it.moveToFirst())
                assertEquals(first.uuId, it.getString(0))
            }
    }

    @Test
    fun trackerLetsTheFirstActivityGoOnceItIsDestroyed() {
        val first = WeakReference(game.get())
        AnalyticsBuilder.build(game.get(), "key-1")
        // Inside also, game still names the first activity, which is taken to destroyed after its
        // replacement is set up; the assignment happens afterwards.
        game = Robolectric.buildActivity(Activity::class.java).setup().also { game.pause().stop().destroy() }

        // Up to 50 rounds of gc plus 100 ms, about 5 seconds, for the reference to clear; the
        // assert fails if the tracker still holds the activity strongly.
        repeat(50) { if (first.get() != null) { System.gc(); Thread.sleep(100) } }

        assertNull(first.get())
    }

    @Test
    fun messagesShareOneDatabaseConnection() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")
        // Counts the database connections that SQLiteDebug reports before any message exists.
        val before = SQLiteDebug.getDatabaseInfo().dbStats.size

        val messages = List(3) { LoginMessage(tracker) }

        assertEquals(before, SQLiteDebug.getDatabaseInfo().dbStats.size)
        // Keeps the three messages reachable until after the count, so none can be collected and
        // close a connection before it is taken.
        Reference.reachabilityFence(messages)
    }

    @Test
    fun loginPostsTheUser() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")

        // An empty user id is refused, so the login message must carry the second call's values.
        assertFalse(tracker.login("", "platform-0"))
        assertTrue(tracker.login("user-1", "platform-1"))

        val login = awaitAction("login")
        assertEquals("user-1", login.getString("userId"))
        assertEquals("platform-1", login.getString("platformUserId"))
        assertEquals(tracker.analytics.sessionId, login.getString("sessionId"))
    }

    @Test
    fun chargePostsTheOrderOfTheLoggedInUser() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")
        assertFalse(tracker.charge("order-0", "USD", 100, "gems"))
        // An empty platform user id still logs the user in, as the next charge succeeds.
        tracker.login("user-1", "")

        assertTrue(tracker.charge("order-1", "USD", 100, "gems"))

        val charge = awaitAction("charge")
        assertEquals("order-1", charge.getString("orderId"))
        assertEquals("USD", charge.getString("currencyCode"))
        assertEquals(100, charge.getInt("amount"))
        assertEquals("gems", charge.getString("product"))
        assertEquals("user-1", charge.getString("userId"))
    }

    @Test
    fun chargeRefusesBadOrdersAndSendsNothing() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")
        tracker.login("user-1", "")

        // Each refused case breaks one thing: empty order id, empty currency, amount 0, lowercase,
        // two letters, four letters; order-7 with EUR and amount 1 fits three uppercase letters
        // and an amount above 0.
        assertFalse(tracker.charge("", "USD", 100, "gems"))
        assertFalse(tracker.charge("order-2", "", 100, "gems"))
        assertFalse(tracker.charge("order-3", "USD", 0, "gems"))
        assertFalse(tracker.charge("order-4", "usd", 100, "gems"))
        assertFalse(tracker.charge("order-5", "US", 100, "gems"))
        assertFalse(tracker.charge("order-6", "USDT", 100, "gems"))
        assertTrue(tracker.charge("order-7", "EUR", 1, "gems"))

        awaitMessage { it.optString("orderId") == "order-7" }
        // Only charges that arrived up to order-7 are in received, and none of the refused orders
        // is among them.
        assertEquals(listOf("order-7"), received.filter { it.optString("action") == "charge" }.map { it.getString("orderId") })
    }

    @Test
    fun logoutClearsTheUserSoChargeIsRefused() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")
        tracker.login("user-1", "platform-1")

        assertTrue(tracker.logout())

        assertEquals("", tracker.analytics.userId)
        assertFalse(tracker.charge("order-1", "USD", 100, "gems"))
    }

    @Test
    fun failedMessageIsStoredAndRetrySendsAndDeletesIt() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")
        // The appStart reaches the live collector first, so the only row stored below is the
        // login.
        awaitAction("appStart")
        // Changing apiUrl after build takes effect for the next sends.
        AnalyticsBuilder.apiUrl = closedPortUrl()

        tracker.login("user-1", "")
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15)
        // The failed send is stored off this thread, so this polls the table every 200 ms for up
        // to 15 seconds.
        while (storedRows().isEmpty() && System.nanoTime() < deadline) Thread.sleep(200)
        val stored = JSONObject(storedRows().keys.single())
        assertEquals("login", stored.getString("action"))

        AnalyticsBuilder.apiUrl = collector.url()
        // A new message's retry() resends the stored row to the restored collector and deletes it
        // once delivered.
        LoginMessage(tracker).retry()

        assertEquals("user-1", awaitAction("login").getString("userId"))
        assertTrue(storedRows().isEmpty())
    }

    @Test
    fun retryCountsFailuresAndDropsARowAfterItsSixtieth() {
        val tracker = AnalyticsBuilder.build(game.get(), "key-1")
        awaitAction("appStart")
        val db = DBHelper(game.get().application, null).writableDatabase
        // Rows with 0, 59 and 60 failed sends already counted.
        for ((key, number) in listOf("1" to 0, "-2" to 59, "3" to 60)) {
            db.insert("Message", null, ContentValues().apply {
                put("key", key); put("value", "{\"row\":$key}"); put("number", number)
            })
        }
        AnalyticsBuilder.apiUrl = closedPortUrl()

        // All three sends fail: 0 becomes 1, 59 becomes 60, and the row already at 60 is gone
        // rather than raised to 61. The table is read as soon as retry() returns.
        LoginMessage(tracker).retry()

        assertEquals(mapOf("{\"row\":1}" to 1, "{\"row\":-2}" to 60), storedRows())
    }

    @Test
    fun dbUpgradeFromVersionsOneAndTwoGivesTheMessageTableWithNumber() {
        val app = game.get().application
        for (version in 1..2) {
            // Each round starts from an empty database file, rebuilt by hand in that version's
            // schema.
            app.deleteDatabase("analytics.db")
            app.openOrCreateDatabase("analytics.db", 0, null).use {
                it.execSQL("CREATE TABLE System (key text PRIMARY KEY, value text not null)")
                if (version == 2) {
                    it.execSQL("CREATE TABLE Message (key text PRIMARY KEY, value text not null)")
                    it.execSQL("INSERT INTO Message (key, value) VALUES ('7', '{}')")
                }
                // Sets SQLite's user_version, which SQLiteOpenHelper compares with its own version
                // to decide on onUpgrade.
                it.version = version
            }

            DBHelper(app, null).writableDatabase.use { db ->
                assertEquals(3, db.version)
                // Inserted without number, so the 0 read back shows the column's default.
                db.insert("Message", null, ContentValues().apply { put("key", "8"); put("value", "{}") })
                val rows = db.rawQuery("SELECT key, number FROM Message ORDER BY key", null).use {
                    generateSequence { if (it.moveToNext()) it.getString(0) + "=" + it.getInt(1) else null }.toList()
                }
                // Version 1 had no Message table, so only the new row exists; version 2 keeps row
                // 7 and gives it number 0.
                assertEquals(if (version == 1) listOf("8=0") else listOf("7=0", "8=0"), rows)
            }
        }
    }

    /** The one test that waits for a real liveness round of 2 minutes, run by three trackers at once. */
    @Test
    @Config(instrumentedPackages = ["com.solsabex.sdk.android.message"]) // its clock is the test's
    fun livenessRoundResendsPostsLivenessAndRenewsDroppedSessions() {
        // A second resumed activity stays in the foreground while the game goes to the background.
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        val background = AnalyticsBuilder.build(game.get(), "key-1")
        val backgroundSession = background.analytics.sessionId
        // single fails unless exactly one watcher thread belongs to this tracker.
        val watcher = Thread.getAllStackTraces().keys.single { it is LivenessMessage && it.tracker === background }
        while (watcher.state != Thread.State.TIMED_WAITING) Thread.sleep(10) // it now watches the activities
        game.pause().stop()
        // Moves the shadowed clock 61 minutes while the game is stopped; the instrumented package
        // reads this clock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        // these two start watching after the game went to the background
        val renewed = Tracker(Analytics(other))
        val alive = Tracker(Analytics(other))
        val droppedSession = renewed.analytics.sessionId
        // Waits for renewed's first session to be posted before clearing it, so its renewal can be
        // told apart.
        awaitMessage { it.optString("action") == "appStart" && it.getString("sessionId") == droppedSession }
        renewed.analytics.clearSessionId()
        // A stored row for the round to resend, with number left to its default.
        DBHelper(other.application, null).writableDatabase.insert("Message", null, ContentValues().apply {
            put("key", "5"); put("value", "{\"action\":\"stored\"}")
        })

        // Waits up to 150 seconds, past one 2-minute round, for the alive tracker's liveness
        // message.
        awaitMessage(150) { it.optString("action") == "liveness" && it.getString("sessionId") == alive.analytics.sessionId }
        awaitAction("stored")
        assertTrue(storedRows().isEmpty())
        awaitMessage(30) { it.optString("action") == "appStart" && it.getString("sessionId") == renewed.analytics.sessionId }
        assertNotEquals(droppedSession, renewed.analytics.sessionId)
        // After 61 minutes of clock in the background, the game's tracker ends with an empty
        // session and no liveness message under its old one.
        assertEquals("", background.analytics.sessionId)
        assertNull(received.firstOrNull { it.optString("action") == "liveness" && it.getString("sessionId") == backgroundSession })
    }
}
