package ir.brisazo.android

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface

/** The bridge that the page reaches as `app`; its calls come on a background thread. */
class WebViewJavaScriptInterfaceForCache(
    private val context: Context,
    private val onVersion: () -> Unit,
    private val onNoInternet: () -> Unit,
    private val onSave: (String, String) -> Unit
) {
    @JavascriptInterface
    fun getAndroidVersion() = onVersion()

    @JavascriptInterface
    fun noInternet() {
        Handler(context.mainLooper).post(onNoInternet)
    }

    @JavascriptInterface
    fun saveData(name: String, value: String) = onSave(name, value)
}
