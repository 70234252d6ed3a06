package ru.belsavo.app

/** После выдачи разрешения на телефон повторно запускает диагностику. */
internal suspend fun MainActivity.phonePermissionDiagnostics() {
    // Reruns the full diagnostics so the new snapshot reflects the granted permission.
    strategyManager.runDiagnostics()
}
