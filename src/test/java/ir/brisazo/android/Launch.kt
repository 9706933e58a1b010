/*
 * Starts the app the way the launcher does under Robolectric, then prints what MainActivity loaded
 * and which try screen is up. launch resolves the manifest's launcher intent, runs that activity
 * through setup, then builds whichever activity it started. online sets the shadowed network state
 * first, so the activity sees it from its first check. MainActivityTest reuses both.
 */
package ir.brisazo.android

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The start, the phone's part: `mvn -q test -Dtest=Launch` prints what MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val main = launch(true).get()
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        println("loaded: ${web.lastLoadedUrl} headers: ${web.lastAdditionalHttpHeaders}")
        // isShown also needs every ancestor to be visible, so it can differ from the view's own
        // visibility.
        for ((name, id) in listOf("error" to R.id.frmContainerError, "no-internet" to R.id.frmContainerNoNet)) {
            println("$name screen shown: ${main.findViewById<View>(id).isShown}")
        }
    }

    companion object {
        fun online(online: Boolean) {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            // Without the internet capability the network reads as offline; each call replaces the
            // previous capabilities.
            if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        }

        /** Starts the manifest's launcher activity and follows the activity that it starts. */
        @Suppress("UNCHECKED_CAST")
        fun launch(isOnline: Boolean): ActivityController<MainActivity> {
            online(isOnline)
            val app = RuntimeEnvironment.getApplication()
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val splash = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            // Pops the intent that the splash started; if it started none, this is null and the
            // next line throws.
            intent = shadowOf(splash.get()).nextStartedActivity
            return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
        }
    }
}
