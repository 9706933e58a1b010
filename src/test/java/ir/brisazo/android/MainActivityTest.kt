/*
 * Checks MainActivity through Robolectric: site loads and their headers, link routing, the error
 * and no-internet try screens, JavaScript dialogs, the page bridge, the exit on back, cache
 * clearing and recreation. Every test starts through Launch.launch and keeps the controller, which
 * the main, web and shadowWeb getters read through. idle advances the paused main looper's clock,
 * so delays such as 800 ms and 1500 ms are checked at their exact edge.
 */
package ir.brisazo.android

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
import android.webkit.WebView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, not values, so after controller.recreate they reach the new activity and
     * its WebView.
     */
    private val main get() = controller.get()
    private val web get() = main.findViewById<WebView>(R.id.webview)
    private val shadowWeb get() = shadowOf(web)
    private val home = App.MAIN_ADDRESS
    private val page = home + "shop"
    /**
     * The headers that every site load is expected to carry.
     */
    private val headers = mapOf("app" to "android", "Referer" to home)

    private fun start(online: Boolean) = Launch.launch(online).also { controller = it }.get()
    /**
     * Checks only this view's own visibility, not its parents'.
     */
    private fun shown(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Calls the client directly, as the WebView would on a navigation; the returned value is
     * ignored.
     */
    private fun link(url: String) = web.webViewClient.shouldOverrideUrlLoading(web, url)
    private fun fail() = web.webViewClient.onReceivedError(web, -2, "", page)
    private fun tapTry(screen: Int) = main.findViewById<View>(screen).findViewById<View>(R.id.btnTry).performClick()
    /**
     * Runs the main-looper tasks that fall due within ms of fake time; with 0, only those already
     * due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { main.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    @Test
    fun startOnlineLoadsTheSiteWithItsHeadersAndBridge() {
        start(true)
        assertEquals(listOf(home, headers), listOf(shadowWeb.lastLoadedUrl, shadowWeb.lastAdditionalHttpHeaders))
        assertEquals(listOf(true, MIXED_CONTENT_NEVER_ALLOW), listOf(web.settings.javaScriptEnabled, web.settings.mixedContentMode))
        assertNotNull(shadowWeb.getJavascriptInterface("app"))
        assertEquals(listOf(false, false), listOf(shown(R.id.frmContainerError), shown(R.id.frmContainerNoNet)))
    }

    @Test
    fun offlineStartShowsNoInternetWhoseTryLoadsTheSiteOnly800msAfterComingOnline() {
        start(false)
        tapTry(R.id.frmContainerNoNet)
        // Still offline, so even a second later the try has not left the no-internet screen.
        idle(1000)
        assertTrue(shown(R.id.frmContainerNoNet))
        Launch.online(true)
        tapTry(R.id.frmContainerNoNet)
        // At 799 ms the delayed load has not run yet, and a null url means nothing has loaded; one
        // more ms reaches 800 and the load runs.
        idle(799)
        assertEquals(listOf(true, null), listOf(shown(R.id.frmContainerNoNet), web.url))
        idle(1)
        assertEquals(listOf(false, home, headers), listOf(shown(R.id.frmContainerNoNet), web.url, shadowWeb.lastAdditionalHttpHeaders))
    }

    @Test
    fun linksLoadOnlineWithHeadersAndGatewaysAlsoGetOrigin() {
        start(true)
        // The error screen from this failure is expected to go away once an online link loads.
        fail()
        link(page)
        assertEquals(listOf(page, headers, false), listOf(shadowWeb.lastLoadedUrl, shadowWeb.lastAdditionalHttpHeaders, shown(R.id.frmContainerError)))
        assertTrue(web.settings.userAgentString.contains("Mobile"))
        val gateway = "https://www.zarinpal.com/pg/StartPay/1"
        // A payment gateway link still loads in the WebView, with Origin added to its headers.
        link(gateway)
        assertEquals(home, shadowWeb.lastAdditionalHttpHeaders["Origin"])
        Launch.online(false)
        // Offline, the link loads nothing, so the last loaded URL stays the gateway.
        link(page)
        assertEquals(gateway, shadowWeb.lastLoadedUrl)
    }

    @Test
    fun externalLinksGoToOtherApps() {
        start(true)
        // Each of these schemes and hosts is expected to leave the site as an ACTION_VIEW intent
        // carrying the same URL.
        for (url in listOf("tel:1", "sms:1", "whatsapp://send", "https://instagram.com/x", "tg://resolve", "https://maps.google.com/", "https://bahamta.com/p")) {
            link(url)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(intent.action, intent.dataString))
        }
        assertEquals(home, shadowWeb.lastLoadedUrl)
        // From here on, startActivity throws when nothing resolves the intent, so the last link
        // passes only if MainActivity survives that.
        shadowOf(main.application).checkActivities(true)
        link("tg://resolve")
    }

    @Test
    fun siteCrashClearsCacheShowsErrorWhoseTryLoadsHomeThenReloads() {
        start(true)
        // A cache file aged one minute, which the crash is expected to delete.
        val cached = File(main.cacheDir, "page").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 60000) }
        link(page)
        // The host's default page counts as a site crash.
        link(home + "cgi-sys/defaultwebpage.cgi")
        idle()
        assertEquals(listOf(false, true), listOf(cached.exists(), shown(R.id.frmContainerError)))
        tapTry(R.id.frmContainerError)
        assertEquals(listOf(home, false), listOf(shadowWeb.lastLoadedUrl, shown(R.id.frmContainerError)))
        // After a second failure, a try reloads the page instead of loading home again.
        fail()
        idle()
        tapTry(R.id.frmContainerError)
        assertEquals(1, shadowWeb.reloadInvocations)
    }

    @Test
    fun failedPageShowsErrorOnlineAndNoInternetOfflineWhoseTryReloads() {
        start(true)
        fail()
        assertEquals(listOf(true, false), listOf(shown(R.id.frmContainerError), shown(R.id.frmContainerNoNet)))
        // The same failure while offline shows the no-internet screen instead.
        Launch.online(false)
        fail()
        assertTrue(shown(R.id.frmContainerNoNet))
        Launch.online(true)
        idle()
        tapTry(R.id.frmContainerNoNet)
        // The try waits 800 ms before reloading, as it does at start.
        idle(800)
        assertEquals(1, shadowWeb.reloadInvocations)
    }

    @Test
    fun jsAlertAndConfirmShowNativeDialogsWhereDoneConfirmsAndBackCancels() {
        start(true)
        val chrome = web.webChromeClient!!
        // The alert is answered with its positive done button and the confirm with its negative
        // back button; only the first should confirm and only the second should cancel.
        for ((ask, button) in listOf(chrome::onJsAlert to BUTTON_POSITIVE, chrome::onJsConfirm to BUTTON_NEGATIVE)) {
            var confirmed = false
            val result = JsResult { confirmed = it.result }
            // True means the app shows its own dialog instead of the WebView's.
            assertTrue(ask(web, home, "Sure?", result))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Sure?", shadowOf(dialog).message)
            dialog.getButton(button).apply { assertEquals(if (button == BUTTON_POSITIVE) "done" else "back", text) }.performClick()
            idle()
            assertEquals(listOf(button == BUTTON_POSITIVE, button == BUTTON_NEGATIVE), listOf(confirmed, shadowOf(result).wasCancelled()))
        }
    }

    @Test
    fun pagePermissionRequestsAreDenied() {
        start(true)
        var answer = ""
        // Records which answer the page's camera and microphone request gets.
        web.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(home)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answer = "grant" }
            override fun deny() { answer = "deny" }
        })
        assertEquals("deny", answer)
    }

    @Test
    fun bridgeSendsTheVersionShowsNoInternetAndSavesTheUserId() {
        start(true)
        val bridge = shadowWeb.getJavascriptInterface("app") as WebViewJavaScriptInterfaceForCache
        // Page calls arrive off the main thread, so they are made from another thread; noInternet
        // only posts to the main looper, which idle then runs.
        Thread { bridge.getAndroidVersion(); bridge.noInternet(); bridge.saveData("user", "42") }.apply { start(); join() }
        idle()
        assertEquals("javascript: set_android_version('1.0')", shadowWeb.lastLoadedUrl)
        assertTrue(shown(R.id.frmContainerNoNet))
        // saveData's user value is expected under us_id in the package-named preferences; mode 0
        // is MODE_PRIVATE.
        assertEquals("42", main.getSharedPreferences(main.packageName, 0).getString("us_id", null))
    }

    @Test
    fun backGoesBackInTheSiteThenASecondPressWithin1500msExits() {
        start(true)
        shadowWeb.setCanGoBack(true)
        link(page)
        back()
        // Back at home, the press does not go back but arms the exit: one goBack so far, and the
        // activity is not finishing.
        link(home)
        back()
        assertEquals(listOf(1, false), listOf(shadowWeb.goBackInvocations, main.isFinishing))
        // After the full 1500 ms the window has closed, so this press only re-arms it; a press
        // 1499 ms later exits.
        idle(1500)
        back()
        assertFalse(main.isFinishing)
        idle(1499)
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun firstBackShowsTheExitSnackbarWhoseActionCloses() {
        start(true)
        back()
        idle()
        // The first press shows the exit snackbar, and its action finishes the activity at once.
        assertEquals(main.getString(R.string.exit_title), main.findViewById<TextView>(R.id.snackbar_text).text.toString())
        main.findViewById<TextView>(R.id.snackbar_action).apply { assertEquals(main.getString(R.string.backExit), text) }.performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun clearCacheDeletesFilesOlderThanNumDaysInSubFoldersToo() {
        start(true)
        // One day in ms; with numDays 2, the three-day-old file goes and the one-day-old file
        // stays, both inside subfolder a.
        val day = 86400000L
        val old = File(main.cacheDir, "a/old").apply { parentFile!!.mkdirs(); writeText("x"); setLastModified(System.currentTimeMillis() - 3 * day) }
        val new = File(main.cacheDir, "a/new").apply { writeText("x"); setLastModified(System.currentTimeMillis() - day) }
        main.clearCache(main, 2)
        assertEquals(listOf(false, true), listOf(old.exists(), new.exists()))
    }

    @Test
    fun recreatedActivityGetsItsPageAndHistoryBack() {
        start(true)
        listOf(home, page).forEach(shadowWeb::pushEntryToHistory)
        // Recreation must bring back both the current page and the back history.
        controller.recreate()
        assertEquals(listOf(page, true), listOf(web.url, web.canGoBack()))
    }
}
