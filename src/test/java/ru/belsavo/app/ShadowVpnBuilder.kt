package ru.belsavo.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part of VpnService.Builder, which Robolectric leaves to a system that it does not
 * run: establish() gives the tunnel's descriptor, here an empty file, as a device would give one.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

/** Robolectric protects plain sockets only; a UDP socket needs no routing here either. */
@Implements(VpnService::class)
class ShadowDnsVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
