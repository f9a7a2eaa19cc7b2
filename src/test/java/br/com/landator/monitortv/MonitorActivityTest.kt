/*
 * Robolectric tests of MonitorActivity as a set-up TV reaches it after logging in. openFromLogin
 * stores the setup flag and a zoom of 120, sets a session cookie, and plays a monitor page
 * finishing in the launcher's activity. It then builds MonitorActivity from the intent that
 * activity started. Page events are played straight into the WebView's client, and handler delays
 * are passed with idleFor.
 */
package br.com.landator.monitortv

import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assertions read the values the activity stores through its own repository instance.
     */
    private val prefs = PrefsRepository(app)
    private val monitorPage = "${PrefsRepository.DEFAULT_BASE_URL}/monitor/sala-2"

    /** A set-up TV logs in again from the launcher and lands on a monitor page. */
    private fun openFromLogin(): MonitorActivity {
        prefs.setupCompleted = true
        // Stored before launch so that the first finished page must apply 120%.
        prefs.monitorZoomPercent = 120
        CookieManager.getInstance().setCookie(PrefsRepository.DEFAULT_BASE_URL, "sid=user")
        // Finishing a monitor page with a user cookie present makes the launcher's activity start
        // MonitorActivity and save this page as the last monitor URL.
        launchFromLauncher().finishPage(monitorPage)
        val intent = shadowOf(app).nextStartedActivity
        // sizeWebView is needed because the cursor's start position and steps are computed from
        // the WebView's size.
        return Robolectric.buildActivity(MonitorActivity::class.java, intent).setup().get()
            .also { it.sizeWebView() }
    }

    private fun MonitorActivity.press(keyCode: Int) {
        // Down then up, as a real key press, so handlers acting on either action each fire once.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun MonitorActivity.text(id: Int) = requireViewById<TextView>(id)

    /**
     * The activity reads only isForMainFrame; the other members just satisfy the interface.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(monitorPage)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun opensLastMonitorPageWithSavedZoomAndHint() {
        val activity = openFromLogin()

        // The saved last monitor page wins over the default monitor URL.
        assertEquals(monitorPage, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(app.getString(R.string.monitor_hint), activity.text(R.id.tvHint).text.toString())
        activity.finishPage(monitorPage)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("zoom = '120%'"))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.progressBar).visibility)

        // 6 000 ms equals HINT_HIDE_DELAY_MS.
        idleFor(6_000)
        assertEquals(View.GONE, activity.text(R.id.tvHint).visibility)
    }

    @Test
    fun zoomModeAdjustsUpToLimitThenKeysGoBackToCursor() {
        val activity = openFromLogin()
        val overlay = activity.text(R.id.tvZoomOverlay)
        val cursor = activity.requireViewById<View>(R.id.ivPointerCursor)

        activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals(app.getString(R.string.zoom_adjust_mode_on), activity.text(R.id.tvHint).text.toString())
        // From 120 the first press reaches 130, and the next two are clamped at 130.
        repeat(3) { activity.press(KeyEvent.KEYCODE_DPAD_UP) }
        assertEquals(130, prefs.monitorZoomPercent)
        assertEquals("Zoom: 130%", overlay.text.toString())
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("zoom = '130%'"))
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(120, prefs.monitorZoomPercent)
        // While zoom mode is on, up and down never reach the cursor, so it is still hidden.
        assertEquals(View.GONE, cursor.visibility)

        activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals(app.getString(R.string.zoom_adjust_mode_off), activity.text(R.id.tvHint).text.toString())
        assertEquals(View.GONE, overlay.visibility)
        activity.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(120, prefs.monitorZoomPercent)
        assertEquals(View.VISIBLE, cursor.visibility)
        // With the mode off, the same key moves the cursor up one 42 px step from the WebView's
        // vertical centre.
        assertEquals(activity.webView.height / 2f - 42f, cursor.y, 0.01f)
    }

    @Test
    fun failedMainFrameLoadShowsMessageAndReconnects() {
        val activity = openFromLogin()
        val client = shadowOf(activity.webView).webViewClient
        val hint = activity.text(R.id.tvHint)

        client.onPageStarted(activity.webView, monitorPage, null)
        // A subframe error leaves the startup hint in place.
        client.onReceivedError(activity.webView, request(mainFrame = false), hostNotFound)
        assertEquals(app.getString(R.string.monitor_hint), hint.text.toString())

        client.onReceivedError(activity.webView, request(mainFrame = true), hostNotFound)
        // The finish that follows a main-frame error keeps the message, because pageLoadFailed is
        // still set.
        client.onPageFinished(activity.webView, monitorPage)
        assertTrue(hint.text.startsWith(app.getString(R.string.page_load_failed)))
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.progressBar).visibility)

        // 10 000 ms equals RECONNECT_DELAY_MS, which is longer than the hint's 6 s timer.
        idleFor(10_000)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertEquals("the message outlasts the hint's timer", View.VISIBLE, hint.visibility)
        // The reload finishing cleanly is what hides the message.
        activity.finishPage(monitorPage)
        assertEquals(View.GONE, hint.visibility)
    }
}
