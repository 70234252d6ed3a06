/*
 * Turns a recovery phase into a UserHint of fixed Russian texts. Optional context keys fill in the
 * network, SSID, whitelist note, VPN point, quality, VPN name and failure reason. forPhase covers
 * every RecoveryPhase through a when with no else branch, so adding a phase forces a new hint
 * here. externalVpnHint is a separate fixed hint that takes no context.
 */
package ru.belsavo.app.network

import ru.belsavo.app.model.RecoveryPhase
import ru.belsavo.app.model.UserHint

/** Plain-language hints for each recovery phase; ctx fills in the network, VPN point and so on. */
object HintEngine {

    fun forPhase(phase: RecoveryPhase, ctx: Map<String, String> = emptyMap()): UserHint {
        // A missing network key falls back to a generic phrase; only the DETECTING and SUCCESS
        // texts use it.
        val network = ctx["network"] ?: "текущая сеть"
        return when (phase) {
            RecoveryPhase.IDLE -> UserHint(
                "Всё под контролем",
                "BelsaVo следит за интернетом и поможет, если он пропадёт.",
                "Если сайты не открываются — нажмите «Починить интернет»."
            )
            RecoveryPhase.DETECTING -> UserHint(
                "Проверяем интернет",
                "Смотрим, как работает сеть «$network»."
            )
            RecoveryPhase.SCANNING_WIFI -> UserHint(
                "Ищем Wi-Fi",
                "Ищем рядом сети Wi-Fi, которые работают лучше."
            )
            // Without an ssid key the text names no network and only says the best Wi-Fi is being
            // chosen.
            RecoveryPhase.SWITCHING_WIFI -> UserHint(
                "Переключаем Wi-Fi",
                ctx["ssid"]?.let { "Подключаемся к сети «$it»." } ?: "Выбираем лучшую сеть Wi-Fi.",
                "Если Android спросит — разрешите подключение."
            )
            RecoveryPhase.MOBILE_FALLBACK -> UserHint(
                "Пробуем мобильный интернет",
                "Wi-Fi не помог, переходим на мобильную сеть.",
                "Проверьте, что мобильные данные включены."
            )
            // A whitelist value from the context replaces the whole default sentence instead of
            // being inserted into it.
            RecoveryPhase.WHITELIST_CHECK -> UserHint(
                "Проверяем белый список",
                ctx["whitelist"] ?: "Проверяем, открываются ли российские сайты из белого списка."
            )
            // With no endpoint key the sentence ends with a phrase meaning one after another.
            RecoveryPhase.VPN_ROTATION -> UserHint(
                "Подбираем VPN-точку",
                "Перебираем точки: ${ctx["endpoint"] ?: "одну за другой"}."
            )
            RecoveryPhase.STABILIZING -> UserHint(
                "Закрепляем соединение",
                "Ещё пара секунд — проверяем, что интернет держится."
            )
            // listOfNotNull drops whichever of quality and vpn is absent. For example,
            // network=Home and vpn=eu_fi give "Сеть: Home, VPN: eu_fi.", and network alone gives
            // "Сеть: Home.".
            RecoveryPhase.SUCCESS -> UserHint(
                "Интернет работает",
                listOfNotNull(
                    "Сеть: $network",
                    ctx["quality"]?.let { "качество $it" },
                    ctx["vpn"]?.let { "VPN: $it" }
                ).joinToString(", ") + "."
            )
            // A reason from the context replaces the default failure sentence; the action line
            // stays the same.
            RecoveryPhase.NEEDS_USER -> UserHint(
                "Нужна ваша помощь",
                ctx["reason"] ?: "Автоматически починить интернет не удалось.",
                "Выберите сеть Wi-Fi или VPN-точку в расширенных настройках."
            )
        }
    }

    fun externalVpnHint(): UserHint = UserHint(
        "Работает другой VPN",
        "На телефоне включён VPN другого приложения — он может мешать BelsaVo.",
        "Выключите его или оставьте только один VPN."
    )
}
