package ru.belsavo.app.model

/**
 * Модель одной видимой Wi‑Fi сети, отсканированной устройством.
 *
 * @param ssid        Имя сети (SSID).
 * @param bssid       MAC-адрес точки доступа (уникальный идентификатор AP).
 * @param signalDbm   Уровень сигнала в дБм.
 * @param band        Диапазон (2.4 / 5 / 6 GHz).
 * @param frequencyMhz Частота канала в МГц.
 * @param isSecured   Защищена ли сеть шифрованием.
 * @param isAuthorized Авторизована ли сеть.
 * @param isCurrent   Это текущая подключённая сеть.
 * @param score       Вычисляемый рейтинг сети.
 */
data class WifiNetworkCandidate(
    val ssid: String,
    val bssid: String,
    val signalDbm: Int,
    val band: WifiBand,
    val frequencyMhz: Int,
    val isSecured: Boolean,
    val isAuthorized: Boolean,
    val isCurrent: Boolean,
    val score: Int = 0,          // рейтинг сети
    val bandLabel: String = "",  // подпись диапазона
    val hint: String = ""        // короткая подсказка
)
