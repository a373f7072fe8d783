package com.nortabex.app

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Relies entirely on WebChromeClient's default behaviour and overrides no callbacks.
 */
class ChromeDoJogo : WebChromeClient()

/** WebView do jogo, na tela e no executor: JavaScript e armazenamento ligados, este cliente de chrome. */
fun WebView.configurarDoJogo() = apply {
    settings.javaScriptEnabled = true; settings.domStorageEnabled = true
    webChromeClient = ChromeDoJogo(); webViewClient = WebViewClient()
}
