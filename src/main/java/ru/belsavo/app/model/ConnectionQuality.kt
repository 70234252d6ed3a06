package ru.belsavo.app.model

/**
 * Best first: callers take `ordinal >= DEGRADED.ordinal` as "DEGRADED or worse", so the order
 * must stay.
 */
enum class ConnectionQuality {
    EXCELLENT, GOOD, DEGRADED, POOR, OFFLINE
}
