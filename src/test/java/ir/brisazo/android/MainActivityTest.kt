package ir.brisazo.android

import android.view.View
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startOnlineLoadsTheSiteWithItsHeadersAndBridge() {
        val main = Launch.launch(true).get()
        val web = main.findViewById<WebView>(R.id.webview)
        assertEquals(App.MAIN_ADDRESS, shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("app" to "android", "Referer" to App.MAIN_ADDRESS), shadowOf(web).lastAdditionalHttpHeaders)
        assertTrue(web.settings.javaScriptEnabled)
        assertNotNull(shadowOf(web).getJavascriptInterface("app"))
        assertEquals(listOf(false, false), listOf(main.shown(R.id.frmContainerError), main.shown(R.id.frmContainerNoNet)))
    }
}
