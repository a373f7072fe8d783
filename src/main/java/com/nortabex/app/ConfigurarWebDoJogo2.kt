package com.nortabex.app

import android.webkit.WebChromeClient

/**
 * Relies entirely on WebChromeClient's default behaviour and overrides no callbacks.
 */
class ConfigurarWebDoJogo2 : WebChromeClient()
