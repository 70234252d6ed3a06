/*
 * Records which app used a privacy sensor type, and whether it did so in the background.
 */
package ru.belsavo.app.privacy

data class PrivacyEvent(
    val packageName: String,
    val appLabel: String,
    val type: PrivacySensorType,
    val inBackground: Boolean
)
