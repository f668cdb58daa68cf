/*
 * Decides for each link: a URL under the bundled asset prefix returns false, so the WebView loads
 * it itself, and any other URL goes to an ACTION_VIEW activity.
 */
package eu.dranovo.hackendebug.help

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the bundled help pages in the help WebView and opens any other link in a browser.
 */
class HelpWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.toString().startsWith(ASSET_PREFIX)) {
            return false
        }
        try {
            // NEW_TASK lets the start work from a WebView context that is not an activity.
            view.context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No app opens $url")
        }
        return true
    }

    companion object {
        private const val TAG = "HelpWebViewClient"
        private const val ASSET_PREFIX = "file:///android_asset/"
    }
}
