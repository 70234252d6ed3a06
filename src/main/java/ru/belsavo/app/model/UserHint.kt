/*
 * Carries a user-facing message: a title, an explanation and an optional action hint defaulting to
 * an empty string.
 */
package ru.belsavo.app.model

data class UserHint(
    val title: String,
    val explanation: String,
    val actionHint: String = ""
)
