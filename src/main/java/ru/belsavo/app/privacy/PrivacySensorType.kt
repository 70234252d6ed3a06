/*
 * Names the two sensors the privacy guard detects and blocks.
 */
package ru.belsavo.app.privacy

enum class PrivacySensorType { MICROPHONE, CAMERA }
