package com.jalroro.doa.geoglyphs.field.ui.screens

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState

/** Called from the captcha page with its token; a missing or blank token counts as no result. */
internal class CaptchaJsBridge(
    private val webView: WebView,
    private val onResult: (String?) -> Unit,
    private val finished: MutableState<Boolean>,
) {
    /**
     * Without this annotation the page's script cannot call done.
     */
    @JavascriptInterface
    fun done(token: String?) {
        // Bridge calls arrive off the main thread, so the result is posted before touching UI
        // state.
        webView.post { finishCaptcha(onResult, finished, token?.takeIf { it.isNotBlank() }) }
    }
}
