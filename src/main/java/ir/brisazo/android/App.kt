/*
 * Stores the Application in context at onCreate; reading context before that throws.
 */
package ir.brisazo.android

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        const val MAIN_ADDRESS = "https://brisazo.ir/"
        lateinit var context: Context
    }
}
