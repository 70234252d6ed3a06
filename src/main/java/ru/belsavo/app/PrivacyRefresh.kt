package ru.belsavo.app

/** Запускает диагностику и затем обновляет статус приватности. */
internal suspend fun MainActivity.refreshPrivacyAfterDiagnostics() {
    strategyManager.runDiagnostics()
    // Runs after diagnostics finish, so it sees the state they leave.
    updatePrivacyStatus()
}
