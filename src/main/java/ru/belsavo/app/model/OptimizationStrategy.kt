/*
 * Defines selectable DNS strategies as immutable records, with a fixed catalogue of five presets
 * in the companion object. Each preset pairs a display name and Russian description with a DNS
 * server address, a flag saying whether the VPN path is used, and a priority number. The presets
 * are shared singletons, so any code holding one compares equal by value to another copy with the
 * same fields.
 */
package ru.belsavo.app.model

data class OptimizationStrategy(
    val id: String,
    val name: String,
    val description: String,
    val dnsServer: String,
    val useVpn: Boolean,
    val priority: Int
) {
    companion object {
        /**
         * The only preset with useVpn set to false and a blank dnsServer; its priority of 0 is the
         * lowest in the catalogue.
         */
        val SYSTEM = OptimizationStrategy(
            id          = "system",
            name        = "Системный DNS",
            description = "Стандартные настройки оператора",
            dnsServer   = "",
            useVpn      = false,
            priority    = 0
        )
        /**
         * The VPN-backed presets are numbered 1 to 4 in priority, each with its own server
         * address.
         */
        val CLOUDFLARE = OptimizationStrategy(
            id          = "cloudflare",
            name        = "Cloudflare DNS",
            description = "Быстрый DNS 1.1.1.1 — обходит блокировки провайдера",
            dnsServer   = "1.1.1.1",
            useVpn      = true,
            priority    = 1
        )
        val GOOGLE = OptimizationStrategy(
            id          = "google",
            name        = "Google DNS",
            description = "Надёжный DNS 8.8.8.8",
            dnsServer   = "8.8.8.8",
            useVpn      = true,
            priority    = 2
        )
        val QUAD9 = OptimizationStrategy(
            id          = "quad9",
            name        = "Quad9 DNS",
            description = "Безопасный DNS 9.9.9.9 с фильтрацией",
            dnsServer   = "9.9.9.9",
            useVpn      = true,
            priority    = 3
        )
        val ADGUARD = OptimizationStrategy(
            id          = "adguard",
            name        = "AdGuard DNS",
            description = "Альтернативный DNS 94.140.14.14",
            dnsServer   = "94.140.14.14",
            useVpn      = true,
            priority    = 4
        )
        /**
         * List order matches ascending priority, 0 through 4, so index equals priority for these
         * presets.
         */
        val ALL = listOf(SYSTEM, CLOUDFLARE, GOOGLE, QUAD9, ADGUARD)
    }
}
