/*
 * Holds a fixed list of Russian hosts, each with a hostname and an IP, and turns probe results
 * against them into a one-line status. HOSTS is derived from TARGETS in the same order.
 */
package ru.belsavo.app.network

import ru.belsavo.app.model.ProbeResult

/**
 * Минимальный «белый список» критичных российских ресурсов.
 * Если отвечают — страна не полностью закрыта, есть резервная зона доступа.
 */
object RussianWhitelist {

    data class WhitelistTarget(
        val name: String,
        val host: String,
        val ip: String,
        val description: String
    )

    val TARGETS = listOf(
        WhitelistTarget("Яндекс", "ya.ru", "5.255.255.5", "Часто доступен при белом списке"),
        WhitelistTarget("Яндекс DNS", "dns.yandex.ru", "77.88.8.8", "Российский DNS в белом списке"),
        WhitelistTarget("ВКонтакте", "vk.com", "87.240.137.0", "Соцсеть — типичный белый IP"),
        WhitelistTarget("Mail.ru", "mail.ru", "94.100.180.60", "Почта — часто не блокируется"),
        WhitelistTarget("Сбербанк", "sberbank.ru", "178.248.232.1", "Банк — приоритетный белый IP"),
        WhitelistTarget("Госуслуги", "gosuslugi.ru", "213.59.251.50", "Гос. сервис — белый список"),
        WhitelistTarget("Ростелеком", "rt.ru", "213.59.251.50", "Оператор — резервный канал")
    )

    val HOSTS = TARGETS.map { it.host }

    /**
     * Compares successes with the number of results passed in, not with TARGETS, so 3 successes
     * out of 5 results gives the partial message "(3/5)".
     */
    fun summarize(results: List<ProbeResult>): String {
        val ok = results.count { it.success }
        // With an empty list, ok is 0 and total becomes 1. The else branch then fires instead of
        // ok == total reporting that everything is available.
        val total = results.size.coerceAtLeast(1)
        return when {
            ok == total -> "Все белые IP доступны ($ok/$total)"
            ok > 0 -> "Частичный белый список ($ok/$total) — используем доступные"
            else -> "Белые IP недоступны — переключаем VPN/сеть"
        }
    }
}
