package ru.belsavo.app.model

/** One DNS server's timing; latencyMs is 0 when it did not answer. */
data class DnsServerResult(
    val strategyName: String,
    val dnsServer: String,
    val success: Boolean,
    val latencyMs: Long
)
