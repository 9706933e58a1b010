/*
 * Writes one string under key to the package-named private preferences file; apply saves it
 * asynchronously.
 */
package ir.brisazo.android

import android.content.Context

class SharedPreferencesHelper(private val context: Context) {
    fun sharedPreferencesSave(key: String, value: String) {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }
}
