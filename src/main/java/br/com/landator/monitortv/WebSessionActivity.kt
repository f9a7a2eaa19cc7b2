/*
 * Runs a login web session in a WebView, moving a pointer cursor from touch, generic motion and
 * directional keys, and replacing on-page typing with a native input dialog. Injected page script
 * and a delayed check of the focused element report input or textarea fields through the
 * AndroidKeyboard bridge, and the dialog writes its value back into that field by id. After each
 * page load the activity stores monitor URLs, reads the page title and text, and compares cookies
 * with a baseline taken on the login page to tell when a login happened. It then loads the monitor
 * URL or starts MonitorActivity and finishes; companion helpers build the launch intent and wipe
 * the web session.
 */
package br.com.landator.monitortv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import br.com.landator.monitortv.databinding.ActivityWebSessionBinding

class WebSessionActivity : AppCompatActivity() {

    enum class Mode {
        LOGIN
    }

    private lateinit var binding: ActivityWebSessionBinding
    private lateinit var prefs: PrefsRepository
    private lateinit var initialUrl: String
    private lateinit var mode: Mode
    private lateinit var pointerCursorController: PointerCursorController

    /**
     * Set once MonitorActivity has been started, after which maybeOpenMonitor ignores every later
     * page-finished callback of this instance.
     */
    private var hasRedirectedToMonitor = false
    /**
     * Makes shouldRedirectToMonitor return false after the monitor URL has been loaded once, so
     * the automatic redirect is tried at most once per activity.
     */
    private var hasRequestedMonitorRedirect = false
    /**
     * Cookie string for the base URL, captured on the first auth page while setup is not
     * completed; while it is null, hasSessionChangedSinceBaseline returns false.
     */
    private var authCookieBaseline: String? = null
    /**
     * Holds the last dialog created; it is only read to tell whether a dialog is still on screen.
     */
    private var inputDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebSessionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsRepository(this)
        // A missing extra falls back to LOGIN, while a name that is not a Mode constant makes
        // valueOf throw.
        mode = intent.getStringExtra(EXTRA_MODE)?.let(Mode::valueOf) ?: Mode.LOGIN
        // A load of exactly this URL is never treated as a post-login page by
        // shouldRedirectToMonitor.
        initialUrl = intent.getStringExtra(EXTRA_URL) ?: prefs.baseUrl

        // The controller must exist before any event reaches the dispatch overrides below, since
        // each of them calls it unconditionally.
        pointerCursorController = PointerCursorController(binding.ivPointerCursor)

        pointerCursorController.attach(binding.root, binding.webView)
        setupWebView()
        setupBackNavigation()

        // The client and bridge are installed by setupWebView first, so the first page already
        // gets listener injection and redirect checks.
        binding.webView.loadUrl(initialUrl)
    }

    override fun onDestroy() {
        // Cookies are flushed after the WebView is gone so that session cookies set by the pages
        // survive to the next launch.
        binding.webView.destroy()
        CookieManager.getInstance().flush()
        super.onDestroy()
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        pointerCursorController.onGenericMotionEvent(event)
        return super.onGenericMotionEvent(event)
    }

    /**
     * Every touch goes to the cursor controller; on finger lift the focused element is checked 300
     * ms later, alongside the injected page listeners, and duplicate reports are absorbed by the
     * showing check in showNativeInputDialog.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pointerCursorController.onTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_UP) {
            binding.webView.postDelayed({ checkActiveElementAndShowDialog() }, 300L)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Confirm keys are consumed here on both down and up, so the WebView never receives them;
     * other keys go to the cursor on key down and reach normal dispatch only if the cursor does
     * not use them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isConfirmKey(event.keyCode)) {
            return handleConfirmKey(event)
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (pointerCursorController.onDirectionalKeyDown(event.keyCode)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isConfirmKey(keyCode: Int) =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    /**
     * The click fires only on key up, then the focused element is checked 300 ms later; key down
     * returns true to consume it, and any other action returns false.
     */
    private fun handleConfirmKey(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            pointerCursorController.click()
            binding.webView.postDelayed({ checkActiveElementAndShowDialog() }, 300L)
            return true
        }
        return event.action == KeyEvent.ACTION_DOWN
    }

    /**
     * The result callback is null; any found field is reported only through the AndroidKeyboard
     * bridge.
     */
    @Suppress("NewApi")
    private fun checkActiveElementAndShowDialog() {
        // If the focused element is not an input or textarea, its first nested input or textarea
        // is used, except under the body, which holds focus when no field does. An id is assigned
        // if missing so injectValueIntoField can find the field again by id.
        binding.webView.evaluateJavascript(
            "(function() {\n" +
            "    var el = document.activeElement;\n" +
            "    if (!el) return;\n" +
            "    if (el.tagName !== 'INPUT' && el.tagName !== 'TEXTAREA') {\n" +
            "        var inner = el !== document.body && el.querySelector && el.querySelector('input, textarea');\n" +
            "        if (inner) el = inner; else return;\n" +
            "    }\n" +
            "    if (!el.id) el.id = '__kb' + Date.now();\n" +
            "    if (window.AndroidKeyboard) {\n" +
            "        AndroidKeyboard.onInputActivated(el.id, el.type || 'text', el.value || '');\n" +
            "    }\n" +
            "})();",
            null
        )
    }

    private fun setupBackNavigation() {
        // Back walks the WebView history first and finishes the activity only when no history is
        // left.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    private fun showNativeInputDialog(fieldId: String, fieldType: String, currentValue: String) {
        // The click, focus and touchend listeners and the delayed check can all report one tap.
        if (inputDialog?.isShowing == true) return
        // Any type other than password or email gets plain text input, so a field of type tel gets
        // the title Digite o valor and TYPE_CLASS_TEXT.
        val isPassword = fieldType == "password"
        val title = when {
            isPassword -> "Digite a senha"
            fieldType == "email" -> "Digite o e-mail"
            else -> "Digite o valor"
        }
        // Converts 16 dp to pixels; with a density of 2.0 the padding is 32 px on each side.
        val dp16 = (16 * resources.displayMetrics.density).toInt()
        val editText = EditText(this).apply {
            setText(currentValue)
            inputType = when {
                isPassword -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                fieldType == "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                else -> InputType.TYPE_CLASS_TEXT
            }
            setPadding(dp16, dp16, dp16, dp16)
            // Puts the caret after the prefilled value so typing appends to it.
            setSelection(this.text.length)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton("OK") { _, _ ->
                injectValueIntoField(fieldId, editText.text.toString())
            }
            .setNegativeButton("Cancelar", null)
            .create()
            .also { dialog ->
                inputDialog = dialog
                // Requests the soft keyboard as soon as the dialog window appears, since the
                // EditText is the only way to type.
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                dialog.show()
                editText.requestFocus()
            }
    }

    private fun injectValueIntoField(fieldId: String, value: String) {
        // Carriage returns are removed before escaping; the value then sits inside a single-quoted
        // JavaScript literal, so an input of It's becomes It\'s in the script.
        val safeValue = escapeJsString(value.replace("\r", ""))
        val escapedFieldId = escapeJsString(fieldId)
        val js = """
            (function() {
                var el = document.getElementById('$escapedFieldId');
                if (!el) return;
                el.value = '$safeValue';
                el.dispatchEvent(new Event('input', {bubbles: true}));
                el.dispatchEvent(new Event('change', {bubbles: true}));
                el.blur();
            })();
        """.trimIndent()
        // If the page no longer has an element with this id, the script returns without changes;
        // otherwise the input and change events let page handlers see the new value.
        binding.webView.evaluateJavascript(js, null)
    }

    /**
     * Backslashes are escaped first so the backslashes added by later replacements are not
     * doubled; for example a\b becomes a\\b, and U+2028 and U+2029 are escaped because they end a
     * line inside older JavaScript string literals.
     */
    private fun escapeJsString(text: String): String = text
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\r", "\\r")
        .replace("\n", "\\n")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029")

    /**
     * Runs after every finished page, adding document listeners in the capture phase, which is how
     * they see focus events that do not bubble; touchend reads the focused element 200 ms later
     * instead of its target.
     */
    @Suppress("NewApi")
    private fun injectKeyboardListeners(webView: WebView) {
        val js = """
            (function() {
                function activateEl(el) {
                    if (!el || (el.tagName !== 'INPUT' && el.tagName !== 'TEXTAREA')) return;
                    if (!el.id) el.id = '__kb' + Date.now();
                    if (window.AndroidKeyboard) {
                        AndroidKeyboard.onInputActivated(el.id, el.type || 'text', el.value || '');
                    }
                }
                document.addEventListener('focus', function(e) { activateEl(e.target); }, true);
                document.addEventListener('click', function(e) { activateEl(e.target); }, true);
                document.addEventListener('touchend', function(e) {
                    setTimeout(function() { activateEl(document.activeElement); }, 200);
                }, true);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Exposed to pages as AndroidKeyboard; its annotated method runs on a WebView background
     * thread, so the dialog is posted to the UI thread.
     */
    private inner class KeyboardBridge {
        @JavascriptInterface
        fun onInputActivated(fieldId: String, fieldType: String, currentValue: String) {
            runOnUiThread {
                showNativeInputDialog(fieldId, fieldType, currentValue)
            }
        }
    }

    private fun setupWebView() {
        WebViewConfigurator.setup(binding.webView)
        binding.webView.addJavascriptInterface(KeyboardBridge(), "AndroidKeyboard")
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            // Listeners are injected and the URL stored before the page text is read, whose result
            // arrives later in maybeOpenMonitor.
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
                if (view != null) {
                    injectKeyboardListeners(view)
                }
                maybePersistMonitorUrl(url)
                inspectPageAndMaybeOpenMonitor(view, url)
                super.onPageFinished(view, url)
            }

            // Returning false lets the WebView load every navigation itself, including ones to
            // other hosts.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only main-frame failures hide the progress bar; failed subresources leave it as
                // it is.
                if (request?.isForMainFrame == true) {
                    binding.progressBar.visibility = View.GONE
                }
                super.onReceivedError(view, request, error)
            }
        }
    }

    /**
     * Every finished URL containing /monitor/ is stored, in any mode and before or after setup.
     */
    private fun maybePersistMonitorUrl(url: String?) {
        val currentUrl = url ?: return
        if (!currentUrl.contains("/monitor/")) return
        prefs.lastMonitorUrl = currentUrl
    }

    private fun inspectPageAndMaybeOpenMonitor(view: WebView?, url: String?) {
        val targetView = view ?: return
        // The script returns the title and body text joined by a newline; the callback receives it
        // as a JSON-encoded string, which the substring checks in isAuthPage still match.
        targetView.evaluateJavascript(
            "(document.title || '') + '\\n' + (document.body ? document.body.innerText : '')"
        ) { rawValue ->
            maybeOpenMonitor(url, rawValue)
        }
    }

    /**
     * Example on first setup: on a /login page the cookies a=1 become the baseline; a later
     * same-host page with a=1; s=2 that is not an auth page loads the monitor URL, and when that
     * /monitor/ page finishes, setup is marked complete and MonitorActivity opens.
     */
    private fun maybeOpenMonitor(url: String?, pageText: String) {
        val currentUrl = url ?: return
        if (mode != Mode.LOGIN) return
        if (hasRedirectedToMonitor) return

        val currentCookies = currentCookies()
        val authPage = isAuthPage(currentUrl, pageText)

        // On first setup, remember the cookies seen on the login page so a real login can be detected later
        if (!prefs.setupCompleted && authPage && authCookieBaseline == null) {
            authCookieBaseline = currentCookies
        }

        if (currentUrl.contains("/monitor/")) {
            // During first setup a monitor page reached without a cookie change stays in the
            // WebView without handing off.
            if (!prefs.setupCompleted && !hasSessionChangedSinceBaseline(currentCookies)) {
                return
            }

            hasRedirectedToMonitor = true
            prefs.setupCompleted = true
            startActivity(Intent(this, MonitorActivity::class.java))
            finish()
            return
        }

        // Pages judged as login or auth pages never trigger the automatic redirect.
        if (authPage) return

        if (!shouldRedirectToMonitor(currentUrl) || !shouldAutoRedirectAfterLogin(currentCookies)) {
            return
        }

        hasRequestedMonitorRedirect = true
        binding.progressBar.visibility = View.VISIBLE
        binding.webView.loadUrl(prefs.resolvedMonitorUrl())
    }

    /**
     * Example: a page on the same host as the base URL, not the initial URL and without /monitor/,
     * /login or /auth in it, passes; a different host or a URL with no host fails.
     */
    private fun shouldRedirectToMonitor(currentUrl: String): Boolean {
        if (hasRequestedMonitorRedirect) return false
        if (currentUrl == initialUrl) return false
        if (currentUrl.contains("/monitor/")) return false
        if (currentUrl.contains("/login", ignoreCase = true)) return false
        if (currentUrl.contains("/auth", ignoreCase = true)) return false

        val currentHost = Uri.parse(currentUrl).host.orEmpty()
        val baseHost = Uri.parse(prefs.baseUrl).host.orEmpty()
        return currentHost.isNotBlank() && currentHost == baseHost
    }

    private fun shouldAutoRedirectAfterLogin(currentCookies: String): Boolean {
        // After setup any non-empty cookie string counts as logged in; before it the cookies must
        // differ from the baseline.
        return if (prefs.setupCompleted) {
            currentCookies.isNotBlank()
        } else {
            hasSessionChangedSinceBaseline(currentCookies)
        }
    }

    private fun hasSessionChangedSinceBaseline(currentCookies: String): Boolean {
        val baseline = authCookieBaseline ?: return false
        return currentCookies.isNotBlank() && currentCookies != baseline
    }

    private fun currentCookies(): String {
        // Cookies are always read for the base URL, not for the current page, and an absent value
        // becomes an empty string.
        return CookieManager.getInstance().getCookie(prefs.baseUrl).orEmpty()
    }

    /**
     * The URL checks run first; otherwise the lowercased page text counts as an auth page if it
     * contains any of the listed words, including senha or entrar anywhere on the page.
     */
    private fun isAuthPage(currentUrl: String, pageText: String): Boolean {
        if (currentUrl.contains("/login", ignoreCase = true)) return true
        if (currentUrl.contains("/auth", ignoreCase = true)) return true

        val normalizedText = pageText.lowercase()
        return normalizedText.contains("login de empresa") ||
            normalizedText.contains("esqueceu a senha") ||
            normalizedText.contains("esqueci a senha") ||
            normalizedText.contains("senha") ||
            normalizedText.contains("entrar")
    }

    companion object {
        private const val EXTRA_MODE = "extra_mode"
        private const val EXTRA_URL = "extra_url"

        /**
         * The mode travels as its name and is turned back into a Mode with valueOf in onCreate.
         */
        fun newIntent(context: Context, mode: Mode, initialUrl: String): Intent {
            return Intent(context, WebSessionActivity::class.java)
                .putExtra(EXTRA_MODE, mode.name)
                .putExtra(EXTRA_URL, initialUrl)
        }

        /**
         * Needs no activity instance; it clears the process-wide cookie store and web storage,
         * plus the WebViewChromiumPrefs preferences file of the given context.
         */
        fun clearSession(context: Context) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
            context.getSharedPreferences("WebViewChromiumPrefs", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }
    }
}
