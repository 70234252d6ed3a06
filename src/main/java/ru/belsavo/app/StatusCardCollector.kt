/*
 * Redraws the main screen from each network snapshot. It updates the status card, the hint texts,
 * the cellular line, the probe and whitelist lists, the Wi-Fi list and the details.
 */
package ru.belsavo.app

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.NetworkSnapshot

/** Обновляет основную карточку статуса при получении нового снимка сети. */
internal class StatusCardCollector(private val activity: MainActivity) : FlowCollector<NetworkSnapshot> {
    override suspend fun emit(value: NetworkSnapshot) {
        activity.updateStatusCard(value)
        // The hint fields change only when the snapshot carries a hint, so a null hint leaves the
        // previous text on screen.
        value.userHint?.let {
            activity.binding.tvHintTitle.text = it.title
            activity.binding.tvHintExplanation.text = it.explanation
            activity.binding.tvHintAction.text = it.actionHint
            activity.binding.tvHintAction.visibility = if (it.actionHint.isNotBlank()) View.VISIBLE else View.GONE
        }
        activity.binding.tvCellularInfo.text = value.cellularInfo
        // Advice is appended only when quality is DEGRADED or declared after it in the enum. A
        // constant declared before DEGRADED shows the info line alone.
        if (value.cellularAdvice.isNotBlank() && value.quality.ordinal >= ConnectionQuality.DEGRADED.ordinal) {
            activity.binding.tvCellularInfo.text = "${value.cellularInfo}\n${value.cellularAdvice}"
        }
        activity.renderProbeList(activity.binding.probeContainer, value.probeResults)
        activity.renderProbeList(activity.binding.whitelistContainer, value.whitelistResults)
        activity.renderWifiList(value.wifiNetworks)
        activity.renderDetails(value)
    }
}
