/*
 * Holds the outcome of one host probe: success flag, latency in milliseconds and optional error
 * text.
 */
package ru.belsavo.app.model

data class ProbeResult(
    val host: String,
    val success: Boolean,
    val latencyMs: Long,
    val error: String? = null
)
