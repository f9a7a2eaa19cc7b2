/*
 * Applies one fixed setup to a WebView. It accepts cookies, including third-party ones, turns on
 * JavaScript and web storage, turns off user zoom, adds a tag to the user agent, and keeps the
 * screen on. It also resumes the view and its timers, so it must be called on the UI thread like
 * other WebView calls.
 */
package br.com.landator.monitortv

import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

object WebViewConfigurator {

    fun setup(webView: WebView) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The third-party cookie setting is per WebView, so each view needs this call.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            databaseEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            loadsImagesAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = false
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            textZoom = 100
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // The token is appended to the existing string, so the default browser user agent is
            // kept.
            userAgentString = "$userAgentString MonitorTV/1.0"
            // safeBrowsingEnabled exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.keepScreenOn = true
        webView.webChromeClient = WebChromeClient()
        webView.onResume()
        // resumeTimers acts on all WebViews in the process, not only this one.
        webView.resumeTimers()
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }
}
