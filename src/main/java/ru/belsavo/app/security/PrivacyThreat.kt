package ru.belsavo.app.security

/**
 * One finding: its category plus the title and message text shown to the user.
 */
data class PrivacyThreat(
    val type: ThreatType,
    val title: String,
    val message: String
)
