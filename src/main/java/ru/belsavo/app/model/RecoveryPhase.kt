/*
 * Enumerates recovery stages; ordinals follow declaration order, from IDLE to NEEDS_USER.
 */
package ru.belsavo.app.model

enum class RecoveryPhase {
    IDLE,
    DETECTING,
    SCANNING_WIFI,
    SWITCHING_WIFI,
    MOBILE_FALLBACK,
    WHITELIST_CHECK,
    VPN_ROTATION,
    STABILIZING,
    SUCCESS,
    NEEDS_USER
}
