package ru.belsavo.app.network

/** Instagram's own hosts, probed in Instagram mode. */
object InstagramConfig {
    val PROBE_HOSTS = listOf(
        "instagram.com",
        "i.instagram.com",
        "graph.instagram.com",
        "scontent.cdninstagram.com"
    )
}
