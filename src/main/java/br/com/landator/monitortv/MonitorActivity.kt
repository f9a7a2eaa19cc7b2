/*
 * Shows the saved monitor page in a full-screen WebView and routes remote-control input. MENU
 * switches zoom adjust mode. While that mode is on, D-pad up and down change the stored zoom
 * percent, which is applied to the page as CSS zoom. Confirm keys click at the pointer cursor, and
 * other directional keys and all motion events go to PointerCursorController. The WebViewClient
 * records whether the main frame failed to load. On a failure it shows a reconnect message and
 * posts a reload on the main-thread handler, and only a later load without error hides that
 * message.
 */
package br.com.landator.monitortv

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import br.com.landator.monitortv.databinding.ActivityMonitorBinding

/**
 * Shows the monitor page full screen. MENU turns the zoom adjust mode on and off; in it D-pad up
 * and down change the page zoom, otherwise the D-pad moves the pointer cursor.
 */
class MonitorActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any view, key or page callback can read it.
     */
    private lateinit var binding: ActivityMonitorBinding
    private lateinit var prefs: PrefsRepository
    /**
     * Owns the cursor image view and moves it over the root; clicks are sent into the WebView it
     * was attached to.
     */
    private lateinit var pointerCursorController: PointerCursorController

    /**
     * Both runnables run on the UI thread through this handler, and onDestroy drops every pending
     * one.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Flipped only by MENU and never stored, so each activity starts with the D-pad driving the
     * cursor.
     */
    private var zoomAdjustMode = false
    /**
     * Cleared in onPageStarted, set by a main-frame error and read in onPageFinished, which runs
     * for failed loads too.
     */
    private var pageLoadFailed = false
    /**
     * True from showReconnectMessage until a page finishes without a main-frame error.
     */
    private var showingReconnectMessage = false

    /**
     * Posted by showHint after HINT_HIDE_DELAY_MS; showReconnectMessage cancels it so the error
     * text is not hidden by an earlier hint's timer.
     */
    private val hideHintRunnable = Runnable {
        binding.tvHint.visibility = View.GONE
    }

    /**
     * A failed reload reports a main-frame error again, which posts this once more, so attempts
     * repeat every RECONNECT_DELAY_MS until a load succeeds.
     */
    private val reconnectRunnable = Runnable {
        binding.webView.reload()
    }

    /**
     * setupWebView installs the client before loadUrl, so the first load's start, finish and
     * errors already go through it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMonitorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsRepository(this)
        pointerCursorController = PointerCursorController(binding.ivPointerCursor)
        pointerCursorController.attach(binding.root, binding.webView)
        setupWebView()

        showHint(getString(R.string.monitor_hint))
        // Opens the last saved monitor page, or the configured monitor URL when none was saved.
        binding.webView.loadUrl(prefs.resolvedMonitorUrl())
    }

    override fun onDestroy() {
        // Pending callbacks are dropped first so no reload or hint change runs against a destroyed
        // WebView.
        handler.removeCallbacksAndMessages(null)
        binding.webView.destroy()
        super.onDestroy()
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // The controller only observes; the event still goes on to the views.
        pointerCursorController.onGenericMotionEvent(event)
        return super.onGenericMotionEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        pointerCursorController.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // MENU is consumed on both actions but toggles only on ACTION_UP, so holding it down,
        // which repeats ACTION_DOWN, toggles once.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.action == KeyEvent.ACTION_UP) {
                toggleZoomAdjustMode()
            }
            return true
        }
        // Zoom changes on ACTION_DOWN, so auto-repeat keeps stepping; left and right fall through
        // to the cursor even in this mode.
        if (zoomAdjustMode && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                changeZoom(if (keyCode == KeyEvent.KEYCODE_DPAD_UP) ZOOM_STEP_PERCENT else -ZOOM_STEP_PERCENT)
            }
            return true
        }
        if (isConfirmKey(keyCode)) {
            // The click fires on ACTION_UP; ACTION_DOWN is consumed so the WebView never gets it.
            if (event.action == KeyEvent.ACTION_UP) {
                pointerCursorController.click()
                return true
            }
            return event.action == KeyEvent.ACTION_DOWN
        }
        // Keys the controller does not take, such as BACK, reach the normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && pointerCursorController.onDirectionalKeyDown(keyCode)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun isConfirmKey(keyCode: Int) =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        keyCode == KeyEvent.KEYCODE_ENTER ||
        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    /**
     * Turning the mode on shows the current value at once, and turning it off hides the overlay.
     */
    private fun toggleZoomAdjustMode() {
        zoomAdjustMode = !zoomAdjustMode
        if (zoomAdjustMode) {
            showHint(getString(R.string.zoom_adjust_mode_on))
            showZoomValue()
        } else {
            showHint(getString(R.string.zoom_adjust_mode_off))
            binding.tvZoomOverlay.visibility = View.GONE
        }
    }

    /**
     * From 120, one step up stores 130, and a second step asks for 140, which is stored as 130, so
     * the zoom stays at 130.
     */
    private fun changeZoom(deltaPercent: Int) {
        // The setter stores the value clamped to 70..130.
        prefs.monitorZoomPercent = prefs.monitorZoomPercent + deltaPercent
        applyZoom()
        showZoomValue()
    }

    private fun showZoomValue() {
        binding.tvZoomOverlay.text = getString(R.string.zoom_value_template, prefs.monitorZoomPercent)
        binding.tvZoomOverlay.visibility = View.VISIBLE
    }

    /**
     * The guard makes the script do nothing while the document has no body, and the result is
     * ignored through the null callback.
     */
    @Suppress("NewApi")
    private fun applyZoom() {
        // CSS zoom scales the loaded page at once, without reloading it.
        binding.webView.evaluateJavascript(
            "document.body && (document.body.style.zoom = '${prefs.monitorZoomPercent}%');",
            null
        )
    }

    /**
     * Removing the pending hide restarts the timer, so a hint shown 5 s after another still stays
     * for the full 6 s.
     */
    private fun showHint(text: String) {
        binding.tvHint.text = text
        binding.tvHint.visibility = View.VISIBLE
        handler.removeCallbacks(hideHintRunnable)
        handler.postDelayed(hideHintRunnable, HINT_HIDE_DELAY_MS)
    }

    private fun setupWebView() {
        WebViewConfigurator.setup(binding.webView)
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Reset on each load so an earlier failure cannot keep the reconnect message up
                // after a good load.
                pageLoadFailed = false
                binding.progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
                // Only URLs containing /monitor/ are saved, so login and other pages are never
                // reopened as the monitor page.
                if (url?.contains("/monitor/") == true) {
                    prefs.lastMonitorUrl = url
                }
                // Runs on every finished page, since a new document does not keep the zoom style
                // set on the previous one.
                applyZoom()
                // A failed load finishes too; only a load without error hides the reconnect
                // message.
                if (!pageLoadFailed && showingReconnectMessage) {
                    showingReconnectMessage = false
                    binding.tvHint.visibility = View.GONE
                }
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Subresource errors such as a failed image or script leave the page and the hint
                // alone.
                if (request?.isForMainFrame == true) {
                    pageLoadFailed = true
                    binding.progressBar.visibility = View.GONE
                    showReconnectMessage()
                }
                super.onReceivedError(view, request, error)
            }
        }
    }

    /**
     * Removing any pending reload before posting keeps only one reload scheduled when several
     * main-frame errors arrive close together.
     */
    private fun showReconnectMessage() {
        showingReconnectMessage = true
        handler.removeCallbacks(hideHintRunnable)
        binding.tvHint.text =
            getString(R.string.page_load_failed) + "\n" + getString(R.string.reconnecting_message)
        binding.tvHint.visibility = View.VISIBLE
        handler.removeCallbacks(reconnectRunnable)
        handler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS)
    }

    companion object {
        private const val HINT_HIDE_DELAY_MS = 6_000L
        private const val RECONNECT_DELAY_MS = 10_000L
        private const val ZOOM_STEP_PERCENT = 10
    }
}
