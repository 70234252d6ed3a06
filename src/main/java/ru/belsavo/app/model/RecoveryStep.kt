/*
 * Ties one recovery phase to display text plus completed and in-progress flags; inProgress
 * defaults to false.
 */
package ru.belsavo.app.model

data class RecoveryStep(
    val phase: RecoveryPhase,
    val title: String,
    val detail: String,
    val completed: Boolean,
    val inProgress: Boolean = false
)
