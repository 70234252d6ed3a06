/*
 * Describes a VPN exit point as an immutable value: location fields used for display, a DNS server
 * address, a relay address and a short UI description. displayName is recomputed on each read from
 * the flag, country and city, so a copy() with a new city shows the new name. A fixed catalogue of
 * endpoints lives in the companion object, and nothing in the class checks that the IP strings are
 * well formed.
 */
package ru.belsavo.app.model

/**
 * VPN-узел: страна, город, DNS-сервер и IP выхода.
 */
data class VpnEndpoint(
    val id: String,           // уникальный идентификатор
    val country: String,      // "Россия", "Финляндия"
    val countryFlag: String,  // эмодзи: "🇷🇺", "🇫🇮"
    val city: String,         // "Москва", "Хельсинки"
    val dnsServer: String,    // IP DNS-сервера
    val relayIp: String,      // IP выходного узла
    val description: String   // краткое описание для UI
) {
    /** Отображаемое название для списка */
    val displayName: String
        get() = "$countryFlag $country · $city"

    /**
     * ENDPOINTS is built once, on first access to the companion, and keeps seven entries in this
     * order: three in Russia, then Finland, Germany, the Netherlands and Singapore. Every id in
     * the list is distinct, and in every entry relayIp is the same string as dnsServer. For the
     * first entry, displayName evaluates to the Russian flag followed by "Россия · Москва".
     */
    companion object {
        /**
         * Список доступных узлов.
         */
        val ENDPOINTS = listOf(
            VpnEndpoint(
                id = "ru_msk",
                country = "Россия",
                countryFlag = "🇷🇺",
                city = "Москва",
                dnsServer = "77.88.8.8",    // Yandex DNS
                relayIp = "77.88.8.8",
                description = "Yandex DNS — часто в белом списке операторов"
            ),
            VpnEndpoint(
                id = "ru_spb",
                country = "Россия",
                countryFlag = "🇷🇺",
                city = "Санкт-Петербург",
                dnsServer = "213.59.251.50", // Ростелеком DNS
                relayIp = "213.59.251.50",
                description = "Ростелеком DNS — стабилен в регионах РФ"
            ),
            VpnEndpoint(
                id = "ru_nsk",
                country = "Россия",
                countryFlag = "🇷🇺",
                city = "Новосибирск",
                dnsServer = "195.208.4.1",
                relayIp = "195.208.4.1",
                description = "Региональный DNS — резерв для белых IP"
            ),
            VpnEndpoint(
                id = "eu_fi",
                country = "Финляндия",
                countryFlag = "🇫🇮",
                city = "Хельсинки",
                dnsServer = "1.1.1.1",       // Cloudflare
                relayIp = "1.1.1.1",
                description = "Cloudflare EU — быстрый обход блокировок"
            ),
            VpnEndpoint(
                id = "eu_de",
                country = "Германия",
                countryFlag = "🇩🇪",
                city = "Франкфурт",
                dnsServer = "9.9.9.9",       // Quad9
                relayIp = "9.9.9.9",
                description = "Quad9 — безопасный европейский DNS"
            ),
            VpnEndpoint(
                id = "eu_nl",
                country = "Нидерланды",
                countryFlag = "🇳🇱",
                city = "Амстердам",
                dnsServer = "94.140.14.14",  // AdGuard DNS
                relayIp = "94.140.14.14",
                description = "AdGuard — альтернативный маршрут"
            ),
            VpnEndpoint(
                id = "asia_sg",
                country = "Сингапур",
                countryFlag = "🇸🇬",
                city = "Сингапур",
                dnsServer = "1.0.0.1",       // Cloudflare Asia
                relayIp = "1.0.0.1",
                description = "Cloudflare Asia — резервный международный канал"
            )
        )
    }
}
