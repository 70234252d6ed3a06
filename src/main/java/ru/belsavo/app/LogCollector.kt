package ru.belsavo.app

import kotlinx.coroutines.flow.FlowCollector

/** Показывает последние строки лога на главном экране. */
internal class LogCollector(private val activity: MainActivity) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // Shows at most the first eight entries of the list, one per line.
        activity.binding.tvLog.text = value.take(8).joinToString(separator = "\n")
    }
}
