package ru.belsavo.app.model

/**
 * Режим работы BelsaVo VPN.
 */
enum class VpnMode {
    /**
     * Declaration order sets ordinal and values(): OFF, SMART, FULL, INSTAGRAM.
     */
    OFF,
    SMART,
    FULL,
    INSTAGRAM;
}
