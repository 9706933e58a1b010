/*
 * Hosts the site at App.MAIN_ADDRESS inside a single WebView and swaps error and no-connection
 * fragments over it when loading fails. onCreate builds both fragments, checks the network, starts
 * the first load and then sets up the WebView, a JavaScript bridge named "app" and the chrome and
 * page clients. Every link the page follows goes through shouldOverrideUrlLoading, which either
 * opens an external app, flags a site crash and shows the error view, or reloads the URL with the
 * headers from getCustomHeaders. The fragments' retry buttons read the isSiteCrash and online
 * state that the clients and checkInternet leave behind.
 */
package ir.brisazo.android

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.text.HtmlCompat

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.util.Date

class MainActivity : AppCompatActivity() {
    private lateinit var fragmentNoNet: FragmentNoInternet
    private lateinit var fragmentError: FragmentError
    private lateinit var snack: Snackbar
    /**
     * Set by the first back press that would leave the app and cleared 1500 ms later, so only a
     * second press inside that window exits.
     */
    private var doubleBackToExitPressedOnce = false
    private var jsInterface: WebViewJavaScriptInterfaceForCache? = null
    private lateinit var webview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pins the app to the light theme whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_main)
        webview = findViewById(R.id.webview)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webview, true)

        // Builds the fragment only if this instance has none yet; its retry goes back to the main
        // address after a site crash and clears the flag, and otherwise just reloads the current
        // page.
        if (!::fragmentError.isInitialized) {
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
                override fun onTry() {
                    if (isSiteCrash) {
                        webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
                        isSiteCrash = false
                    } else {
                        webview.reload()
                    }
                    hideFrgError()
                }
            })
        }
        if (!::fragmentNoNet.isInitialized) {
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    // When the network is back, waits 800 ms before hiding the view; a WebView
                    // that never loaded anything has a null url, so it gets the first load instead
                    // of a reload.
                    if (checkInternet()) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            hideFrgNoNet()
                            if (webview.url == null) loadWebView() else webview.reload()
                        }, 800)
                    } else {
                        showFrgNoNet()
                    }
                }
            })
        }

        webview.settings.builtInZoomControls = false
        webview.settings.setSupportZoom(false)

        // First load, done before the settings and clients below are applied; when offline the
        // no-connection fragment is shown and its retry starts the load later.
        if (checkInternet()) {
            hideFrgError()
            hideNoNet()
            webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
        } else {
            showFrgNoNet()
        }

        webview.settings.domStorageEnabled = true
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = true
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.loadsImagesAutomatically = true
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webview.settings.allowContentAccess = true
        webview.settings.javaScriptEnabled = true
        webview.settings.setSaveFormData(true)

        // The bridge gets three callbacks: the first sends the app's version name into the page by
        // calling set_android_version, the second shows the no-connection view, and the third
        // stores the given value under "us_id" in shared preferences and ignores the name.
        jsInterface = WebViewJavaScriptInterfaceForCache(this,
            fun() {
                runOnUiThread {
                    val versionName = packageManager.getPackageInfo(packageName, 0).versionName
                    runOnUiThread {
                        webview.loadUrl("javascript: set_android_version('$versionName')")
                    }
                }
            }, {showFrgNoNet()},{name, value -> 
                SharedPreferencesHelper(App.context).sharedPreferencesSave("us_id", value)
                runOnUiThread {
                }
            }
            )
        // Exposed to page scripts as the global object "app".
        webview.addJavascriptInterface(jsInterface!!, "app")
        webview.settings.allowFileAccess = true
        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Brings back the WebView history saved by onSaveInstanceState after a recreation.
        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        }
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.webChromeClient = object : WebChromeClient() {
            // Shows page confirm() calls as a native dialog; returning true tells the WebView the
            // app handles the result, and the dialog can't be cancelled, so one of its two buttons
            // always settles it.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("done") { _, _ -> result?.confirm() }
                    .setNegativeButton("back") { _, _ -> result?.cancel() }
                    .setCancelable(false).create().show()
                return true
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton("done") { _, _ -> result?.confirm() }
                    .setNegativeButton("back") { _, _ -> result?.cancel() }
                    .setCancelable(false).create().show()
                return true
            }

            // Denies every camera, microphone or other permission request that comes from the
            // page.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request?.deny()
            }
        }
        webview.settings.databaseEnabled = true
        webview.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // Always returns true, so the WebView never follows a link itself; the method decides
            // the target and loads it again through loadUrl when that is needed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentURL = url
                Log.e("webview",url)
                // A URL containing this string counts as a site crash: the whole cache is cleared
                // (numDays 0) and the flag makes the error fragment's retry load the main address
                // instead of reloading.
                if(url.contains("defaultwebpage.cgi")){
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                }
                // Phone, SMS, payment, messenger and map links are handed to external apps
                else if (url.startsWith("tel:") || url.startsWith("sms:") || url.contains("bahamta.com") || url.contains("instagram://") || url.contains("tg://") || url.contains("whatsapp://") || url.contains("https://webpay.bahamta.com") || url.contains("instagram.com") || url.contains("maps.google.com") || url.contains("whatsapp") ) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    // If no installed app handles the scheme, the exception is swallowed and the
                    // tap does nothing.
                    try {
                        startActivity(intent)
                    } catch (ignored: ActivityNotFoundException) {
                    }
                }  else {
                    // When offline nothing is loaded and the page stays where it was.
                    if (checkInternet()) {
                        hideFrgError()
                        hideNoNet()
                        view.loadUrl(url, getCustomHeaders(url))
                    }
                }

                // Set after each intercepted link, so the user agent applies to requests made
                // after this one.
                webview.settings.userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36"
                webview.settings.setSupportMultipleWindows(true)

                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideFrgLoading()
            }

            // Chooses the error view when the device is online and the no-connection view when it
            // is not.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                if (checkInternet()) {
                    showFrgError()
                } else {
                    showFrgNoNet()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webview.saveState(outState)
    }

    private fun hideFrgLoading() {

    }

    private fun loadWebView() {
        if (checkInternet()) {
            hideFrgError()
            hideNoNet()
            webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
        } else {
            showFrgNoNet()
        }
    }

    /**
     * Adds an "app" header and a Referer of the main address to every load; for URLs on the two
     * checked hosts it also adds Origin. For example, the default empty url gives {app=android,
     * Referer=MAIN_ADDRESS}.
     */
    private fun getCustomHeaders(url: String = ""): Map<String, String> {
        var headers = hashMapOf<String,String>()
        headers.put("app","android")
        if(url.contains("shaparak.ir") || url.contains("zarinpal.com")){
            headers.put("Referer",App.MAIN_ADDRESS)
            headers.put("Origin",App.MAIN_ADDRESS)
        }else{
            headers.put("Referer",App.MAIN_ADDRESS)
        }
        return headers
    }

    private fun hideFrgError() {
        (findViewById<FrameLayout>(R.id.frmContainerError)).visibility = View.GONE
    }

    private fun hideNoNet() {
        (findViewById<FrameLayout>(R.id.frmContainerNoNet)).visibility = View.GONE
    }

    /**
     * Replaces whatever is in the error container with the shared fragment and makes the container
     * visible; the hide methods only change visibility and leave the fragment attached.
     */
    private fun showFrgError() {
        val frgTransaction = supportFragmentManager.beginTransaction()
        frgTransaction.replace(R.id.frmContainerError, fragmentError).commit()
        (findViewById<FrameLayout>(R.id.frmContainerError)).visibility = View.VISIBLE
    }

    private fun showFrgNoNet() {
        val frgTransaction = supportFragmentManager.beginTransaction()
        frgTransaction.replace(R.id.frmContainerNoNet, fragmentNoNet).commit()
        (findViewById<FrameLayout>(R.id.frmContainerNoNet)).visibility = View.VISIBLE
    }

    private fun hideFrgNoNet() {
        (findViewById<FrameLayout>(R.id.frmContainerNoNet)).visibility = View.GONE
    }

    override fun onBackPressed() {
        // Steps back in history unless the last intercepted URL is the main address. The main
        // page, or an empty history, falls through to the double-press exit.
        if (webview.canGoBack() && currentURL != App.MAIN_ADDRESS) {
            webview.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            doubleBackToExitPressedOnce = true
            showSnack(getString(R.string.exit_title))
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1500)
        }
    }

    private fun showSnack(message: String) {
        // The message is wrapped in a font tag so it draws in white; the action button exits at
        // once with the same fade as the double press.
        snack = Snackbar.make(findViewById<RelativeLayout>(R.id.mainLayout), HtmlCompat.fromHtml("<font color=\"#ffffff\">" + message + "</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), Snackbar.LENGTH_SHORT).setAction(getString(R.string.backExit)) {
            snack.dismiss()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }.setActionTextColor(Color.parseColor("#ff0036"))
        snack.show()
    }

    /**
     * Uses NetworkCapabilities on API 23 and later and the older NetworkInfo before that. The
     * result is also stored in isOnline, so the field holds the answer from the last call.
     */
    private fun checkInternet(): Boolean {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val isOnline = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        }
        this.isOnline = isOnline
        return this.isOnline
    }

    /**
     * Deletes, depth first, every file and folder whose last change is older than numDays. The
     * cutoff is now minus numDays days, so 0 removes everything older than now and 2 removes items
     * older than 172,800,000 ms. A folder is deleted only if emptying it left nothing newer. Any
     * exception stops the walk and returns the count reached so far.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                for (file in dir.listFiles()) {
                    if (file.isDirectory) deletedFiles += clearCacheFolder(file, numDays)
                    if (file.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (file.delete()) deletedFiles++
                    }
                }
            } catch (ignored: Exception) {
            }
        }
        return deletedFiles
    }

    /**
     * Clears the whole cache, starts the splash screen and finishes every activity in this task.
     */
    private fun clearCacheAndRestart() {
        clearCache(this, 0)
        startActivity(Intent(this, ActivitySplash::class.java))
        finishAffinity()
    }

    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }
    
    var isOnline = true
    /**
     * The last URL seen by shouldOverrideUrlLoading; onBackPressed compares it against the main
     * address.
     */
    var currentURL = ""
    var defaultUserAgent = ""
    /**
     * Set when the crash page is detected and cleared by the error fragment's retry after it loads
     * the main address.
     */
    var isSiteCrash = false
}
