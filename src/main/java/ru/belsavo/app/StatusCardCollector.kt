package ru.belsavo.app

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.NetworkSnapshot

/** Обновляет основную карточку статуса при получении нового снимка сети. */
internal class StatusCardCollector(private val activity: MainActivity) : FlowCollector<NetworkSnapshot> {
    override suspend fun emit(value: NetworkSnapshot) {
        val s = value
        activity.updateStatusCard(s)
        // Without a hint, the hint views keep the text from the previous snapshot.
        s.userHint?.let {
            activity.binding.tvHintTitle.text = it.title
            activity.binding.tvHintExplanation.text = it.explanation
            activity.binding.tvHintAction.text = it.actionHint
            activity.binding.tvHintAction.visibility = if (it.actionHint.isNotBlank()) View.VISIBLE else View.GONE
        }
        activity.binding.tvCellularInfo.text = s.cellularInfo
        // The advice is appended only at DEGRADED or later in declaration order, so reordering
        // ConnectionQuality constants changes when it appears.
        if (s.cellularAdvice.isNotBlank() && s.quality.ordinal >= ConnectionQuality.DEGRADED.ordinal) {
            activity.binding.tvCellularInfo.text = "${s.cellularInfo}\n${s.cellularAdvice}"
        }
        activity.renderProbeList(activity.binding.probeContainer, s.probeResults)
        activity.renderProbeList(activity.binding.whitelistContainer, s.whitelistResults)
        activity.renderWifiList(s.wifiNetworks)
        activity.renderDetails(s)
    }
}
