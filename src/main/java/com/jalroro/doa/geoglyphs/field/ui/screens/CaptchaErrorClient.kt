/*
 * Ends the captcha with a null result when the main page fails to load in the WebView.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class CaptchaErrorClient(
    private val webView: WebView,
    private val onResult: (String?) -> Unit,
    private val finished: MutableState<Boolean>,
) : WebViewClient() {
    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        // Failures of other resources are ignored, and post runs finishCaptcha on the view's
        // thread.
        if (request?.isForMainFrame == true) webView.post { finishCaptcha(onResult, finished, null) }
    }
}
