/*
 * Shows a progress spinner while diagnostics run, then hides it and opens the Instagram app. If
 * the package has no launch intent, it opens the website in a browser instead and shows a toast.
 */
package ru.belsavo.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

internal suspend fun MainActivity.openInstagram() {
    binding.progressBar.visibility = View.VISIBLE
    strategyManager.runDiagnostics()
    binding.progressBar.visibility = View.GONE

    val launch = packageManager.getLaunchIntentForPackage("com.instagram.android")
    if (launch != null) {
        startActivity(launch)
    } else {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com"))
        )
        // The toast is shown only in the browser fallback, after that activity has been started.
        Toast.makeText(this, R.string.instagram_open_fail, Toast.LENGTH_LONG).show()
    }
}
