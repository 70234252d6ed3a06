package ru.belsavo.app.model

/**
 * Mobile network generation. G4 scores 80, the bar below which a better mobile channel is sought.
 */
enum class CellularGeneration {
    G5, G4, G3, G2, UNKNOWN;

    fun score(): Int = when (this) {
        G5 -> 100
        G4 -> 80
        G3 -> 50
        G2 -> 20
        UNKNOWN -> 0
    }

    /** Blank for UNKNOWN, so a network label falls back on its own name. */
    fun toSimpleName(): String = when (this) {
        G5 -> "5G"
        G4 -> "4G"
        G3 -> "3G"
        G2 -> "2G"
        UNKNOWN -> ""
    }

    fun advice(): String = when (this) {
        G5 -> "5G — самая быстрая мобильная сеть"
        G4 -> "4G — хорошая связь"
        G3 -> "3G медленная — включите в настройках режим 4G/LTE или подойдите ближе к окну"
        G2 -> "2G почти не тянет интернет — включите 4G/LTE или подключитесь к Wi-Fi"
        UNKNOWN -> ""
    }
}
