/*
 * Holds one reading of the mobile network; the two getters return generationName and
 * optimizerAdvice unchanged, as the label and the advice.
 */
package ru.belsavo.app.model

/** The mobile network as CellularOptimizer sees it. */
data class CellularSnapshot(
    val generation: CellularGeneration,
    val generationName: String,
    val bandInfo: String,
    val isOnCellular: Boolean,
    val optimizerAdvice: String,
    val score: Int
) {
    fun getGenerationLabel(): String = generationName
    fun getAdvice(): String = optimizerAdvice
}
