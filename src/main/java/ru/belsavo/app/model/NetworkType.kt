/*
 * Lists the connection kinds a snapshot can report, with NONE as its default.
 */
package ru.belsavo.app.model

enum class NetworkType {
    WIFI, MOBILE, ETHERNET, VPN, OTHER, NONE
}
