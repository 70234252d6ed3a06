/*
 * Checks the RussianWhitelist summary text for all, some or none of the whitelist probes
 * answering, with the answered count shown as k/n.
 */
package ru.belsavo.app.network

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.belsavo.app.model.ProbeResult

class RussianWhitelistTest {
    private fun results(vararg ok: Boolean) = ok.map { ProbeResult("h", it, 10) }

    @Test
    fun summaryByHowManyAnswered() {
        assertEquals("Все белые IP доступны (2/2)", RussianWhitelist.summarize(results(true, true)))
        assertEquals("Частичный белый список (1/3) — используем доступные", RussianWhitelist.summarize(results(true, false, false)))
        assertEquals("Белые IP недоступны — переключаем VPN/сеть", RussianWhitelist.summarize(results(false)))
        // An empty list gives the same text as all failing, not "2/2"-style counts of zero.
        assertEquals("Белые IP недоступны — переключаем VPN/сеть", RussianWhitelist.summarize(emptyList()))
    }
}
