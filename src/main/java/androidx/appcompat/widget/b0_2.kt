package androidx.appcompat.widget

import android.os.Build
import android.webkit.WebSettings

import androidx.annotation.RequiresApi

object b0_2 {

    // The WebView setting that Android O added: Safe Browsing, on by default, is turned off
    @RequiresApi(Build.VERSION_CODES.O)
    fun s(settings: WebSettings) {
        settings.safeBrowsingEnabled = false
    }
}
