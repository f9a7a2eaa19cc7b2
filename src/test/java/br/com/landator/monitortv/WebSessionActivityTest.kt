/*
 * Robolectric tests of WebSessionActivity. They cover the WebView settings it applies and when a
 * finished page sends the session on to the monitor page, which depends on the setup flag, on
 * cookies and on the page URL. They also cover remembering monitor pages, native input dialogs fed
 * through the AndroidKeyboard JavaScript bridge, the remote pointer, back handling, newIntent and
 * clearSession. Page loads are played with finishPage, which also answers the activity's page-text
 * query.
 */
package br.com.landator.monitortv

import android.content.DialogInterface
import android.text.InputType
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Starts the app as its launcher does and plays the page's part through the WebViewClient. */
@RunWith(RobolectricTestRunner::class)
class WebSessionActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsRepository(app)
    private val base = PrefsRepository.DEFAULT_BASE_URL

    /**
     * The cast fails if the manifest's launch intent resolves to another activity.
     */
    private fun launch() = launchFromLauncher() as WebSessionActivity

    @Test
    fun startsFromLauncherInLoginModeWithBaseUrlAndConfiguredWebView() {
        val activity = launch()
        val webView = activity.webView
        // Prints for the test log only; the asserts follow.
        println("Started ${activity.javaClass.simpleName}, loading ${shadowOf(webView).lastLoadedUrl}")

        assertEquals(base, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith("MonitorTV/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(webView.keepScreenOn)
    }

    @Test
    fun firstLoginRedirectsOnlyAfterCookiesChangeThenOpensMonitor() {
        val cookies = CookieManager.getInstance()
        // The anonymous cookie exists before launch, so only a change to it counts as a login.
        cookies.setCookie(base, "sid=anonymous")
        val activity = launch()

        // The second argument is the text handed back for the page-text query.
        activity.finishPage("$base/entrar", "Login de empresa\\nSenha")
        activity.finishPage("$base/inicio")
        // The cookie has not changed yet, so the base URL is still the last one loaded.
        assertEquals(base, shadowOf(activity.webView).lastLoadedUrl)

        cookies.setCookie(base, "sid=user")
        activity.finishPage("$base/inicio")
        // After the cookie changes, the same page redirects to the default monitor URL.
        assertEquals(PrefsRepository.DEFAULT_MONITOR_URL, shadowOf(activity.webView).lastLoadedUrl)

        // Finishing the monitor page completes setup, saves the URL, starts MonitorActivity and
        // finishes this activity.
        activity.finishPage(PrefsRepository.DEFAULT_MONITOR_URL)
        assertTrue(prefs.setupCompleted)
        assertEquals(PrefsRepository.DEFAULT_MONITOR_URL, prefs.lastMonitorUrl)
        assertEquals(MonitorActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun afterSetupAnyCookieRedirectsButNeverFromInitialAuthMonitorOrOtherHostPages() {
        prefs.setupCompleted = true
        prefs.lastMonitorUrl = "$base/monitor/sala-2"
        val activity = launch()

        activity.finishPage("$base/inicio")
        // After setup, a missing cookie still means no redirect.
        assertEquals("without a cookie there is no session", base, shadowOf(activity.webView).lastLoadedUrl)

        CookieManager.getInstance().setCookie(base, "sid=user")
        // Even with a cookie, the root, a login path with a capital L, an auth callback and a page
        // on another host never redirect.
        for (url in listOf(base, "$base/Login?next=x", "$base/auth/callback", "https://other.example/inicio")) {
            activity.finishPage(url)
            assertEquals(url, base, shadowOf(activity.webView).lastLoadedUrl)
        }
        activity.finishPage("$base/inicio")
        // A page that passes every rule redirects to the saved last monitor page.
        assertEquals("$base/monitor/sala-2", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun everyFinishedMonitorPageIsRemembered() {
        prefs.setupCompleted = true
        val activity = launch()

        activity.finishPage("$base/monitor/sala-3")

        // A finished monitor page is saved even when no login redirect happened.
        assertEquals("$base/monitor/sala-3", prefs.lastMonitorUrl)
        assertEquals("$base/monitor/sala-3", prefs.resolvedMonitorUrl())
    }

    @Test
    fun confirmKeyOnPageInputOpensNativeDialogAndInjectsEscapedValue() {
        val activity = launch()
        val shadow = shadowOf(activity.webView)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // The script that calls the bridge is evaluated only after a delay, so 300 ms are passed
        // first.
        idleFor(300)
        assertTrue(shadow.lastEvaluatedJavascript.contains("AndroidKeyboard.onInputActivated"))

        val bridge = shadow.getJavascriptInterface("AndroidKeyboard")
        // Called by reflection with id, type and current value, as the page's script would call
        // the bridge.
        val onInputActivated = bridge.javaClass.getMethod(
            "onInputActivated", String::class.java, String::class.java, String::class.java
        )

        onInputActivated.invoke(bridge, "pwd", "password", "")
        onInputActivated.invoke(bridge, "pwd", "password", "")
        idleFor(0)
        // The same field activated twice while its dialog is open shows just one dialog.
        assertEquals("a second trigger stacks no dialog", 1, ShadowDialog.getShownDialogs().size)
        val passwordDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Digite a senha", shadowOf(passwordDialog).title)
        val passwordInput = shadowOf(passwordDialog).view as EditText
        assertEquals(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            passwordInput.inputType
        )
        passwordInput.setText("x")
        val before = shadow.lastEvaluatedJavascript
        passwordDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleFor(0)
        // Cancelling evaluates no new script, so the page input is left unchanged.
        assertEquals("Cancelar leaves the page alone", before, shadow.lastEvaluatedJavascript)

        onInputActivated.invoke(bridge, "mail", "email", "old")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Digite o e-mail", shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText("it's \"a\"\\b\r\nc\u2028")
        // Confirming injects the typed value into the element with the given id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleFor(0)

        val js = shadow.lastEvaluatedJavascript
        assertTrue(js.contains("getElementById('mail')"))
        // Quote, double quote and backslash come out escaped, the CR LF pair becomes a single \n,
        // and U+2028 is written as an escape.
        assertTrue(js, js.contains("el.value = 'it\\'s \\\"a\\\"\\\\b\\nc\\u2028';"))
    }

    @Test
    fun remotePointerMovesClampsTapsAndHides() {
        val activity = launch()
        val cursor = activity.requireViewById<ImageView>(R.id.ivPointerCursor)
        val taps = mutableListOf<Pair<Float, Float>>()
        activity.webView.setOnTouchListener { _, event -> taps.add(event.x to event.y); true }

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        val startX = activity.webView.width / 2f
        // The cursor starts at the WebView's centre, and one step right adds 42 px.
        assertEquals(startX + 42f, cursor.x, 0.01f)
        assertEquals(View.VISIBLE, cursor.visibility)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // One confirm ACTION_UP delivers two touch events, both at the cursor position offset by
        // (6, 4).
        assertEquals(listOf(cursor.x + 6f to cursor.y + 4f, cursor.x + 6f to cursor.y + 4f), taps)

        val touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0)
        touch.source = InputDevice.SOURCE_TOUCHSCREEN
        activity.dispatchTouchEvent(touch)
        // A touchscreen move leaves the cursor where it was.
        assertEquals(startX + 42f, cursor.x, 0.01f)
        touch.source = InputDevice.SOURCE_MOUSE
        activity.dispatchTouchEvent(touch)
        // A mouse-source move puts the cursor at the event's point.
        assertEquals(5f, cursor.x, 0.01f)

        idleFor(4_000)
        // After 4 s without input the cursor is hidden.
        assertEquals(View.GONE, cursor.visibility)
    }

    @Test
    fun backGoesBackInWebViewElseFinishes() {
        val activity = launch()
        val shadow = shadowOf(activity.webView)

        shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // When the page can go back, back navigates in the WebView and the activity stays open.
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(activity.isFinishing)

        shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newIntentOpensGivenUrlAndClearSessionRemovesSession() {
        val intent = WebSessionActivity.newIntent(app, WebSessionActivity.Mode.LOGIN, "$base/login")
        val activity = Robolectric.buildActivity(WebSessionActivity::class.java, intent).setup().get()
        // The URL passed to newIntent is loaded instead of the base URL.
        assertEquals("$base/login", shadowOf(activity.webView).lastLoadedUrl)

        CookieManager.getInstance().setCookie(base, "sid=user")
        val chromiumPrefs = app.getSharedPreferences("WebViewChromiumPrefs", 0)
        chromiumPrefs.edit().putString("k", "v").commit()

        // Expected to remove the cookies and empty the WebView's shared preferences file.
        WebSessionActivity.clearSession(app)

        assertNull(CookieManager.getInstance().getCookie(base))
        assertTrue(chromiumPrefs.all.isEmpty())
    }
}
