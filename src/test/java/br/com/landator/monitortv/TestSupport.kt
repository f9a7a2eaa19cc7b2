package br.com.landator.monitortv

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Starts the activity that the manifest's launch intent resolves to, as a launcher does. */
fun launchFromLauncher(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(activityClass, intent).setup().get().also { it.sizeWebView() }
}

val Activity.webView: WebView get() = requireViewById(R.id.webView)

/**
 * Robolectric's WebView has no provider to take a frame and stays 0x0; on a device it fills the
 * root, so it gets the root's size here.
 */
fun Activity.sizeWebView() {
    val root = webView.parent as View
    ReflectionHelpers.setField(webView, "mRight", root.width)
    ReflectionHelpers.setField(webView, "mBottom", root.height)
}

/** Plays a page that loads [url] and answers the page-text query with [pageText]. */
fun Activity.finishPage(url: String, pageText: String = "Painel") {
    val client = shadowOf(webView).webViewClient
    client.onPageStarted(webView, url, null)
    client.onPageFinished(webView, url)
    shadowOf(webView).lastEvaluatedJavascriptCallback?.onReceiveValue("\"$pageText\"")
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
