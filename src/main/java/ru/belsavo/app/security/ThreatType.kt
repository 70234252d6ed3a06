package ru.belsavo.app.security

/**
 * Categories of findings; PrivacyGuard derives notification ids from their declaration order.
 */
enum class ThreatType { CAMERA, MICROPHONE, REMOTE_ACCESS, INTERCEPTION }
