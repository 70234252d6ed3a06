package ru.belsavo.app.model

/**
 * Диапазон частоты Wi‑Fi сети.
 */
enum class WifiBand {
    BAND_2GHZ,   // 2.4 GHz
    BAND_5GHZ,   // 5 GHz
    BAND_6GHZ,   // 6 GHz
    /**
     * Used when there is no band data; moving it shifts ordinals.
     */
    UNKNOWN      // нет данных
}
