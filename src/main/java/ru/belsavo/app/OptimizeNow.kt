/*
 * Shows the spinner while recovery runs, then hides it and re-enables the optimize button.
 */
package ru.belsavo.app

import android.view.View

internal suspend fun MainActivity.optimizeNow() {
    binding.progressBar.visibility = View.VISIBLE
    strategyManager.runRecovery()
    binding.progressBar.visibility = View.GONE
    binding.btnOptimizeNow.isEnabled = true
}
