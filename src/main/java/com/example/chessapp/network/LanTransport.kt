/*
 * Carries the line protocol over TCP on the local network. host listens on PORT, publishes its
 * address in hostAddress and advertises itself through NSD DNS-SD, while discoverPeers resolves
 * advertised services into LanPeer entries whose id can be passed to join. close withdraws the
 * advertisement before the shared teardown.
 */
package com.example.chessapp.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.CoroutineScope
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket

data class LanPeer(val id: String, val name: String, val host: String)

class LanTransport(context: Context, scope: CoroutineScope) : StreamTransport(scope) {
    companion object {
        const val PORT = 47321
        private const val SERVICE_TYPE = "_chessapp._tcp."
    }

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null

    override fun host() = open {
        // reuseAddress lets a new host bind PORT again right after an earlier session closed it.
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        listener = server
        val ip = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: "127.0.0.1"
        hostAddress.value = "$ip:$PORT"
        registration = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
        }.also {
            val info = NsdServiceInfo().apply { serviceName = "Chess"; serviceType = SERVICE_TYPE; port = PORT }
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, it)
        }
        // Only the first connection is accepted, and use then closes the server.
        val socket = server.use { it.accept() }
        Link(socket, socket.getInputStream(), socket.getOutputStream())
    }

    override fun join(address: String) = open {
        // The address splits at the first colon; with no colon or a port that is not a number, as
        // in "somehost", the port falls back to PORT.
        val socket = Socket(address.substringBefore(':'), address.substringAfter(':', "").toIntOrNull() ?: PORT)
        Link(socket, socket.getInputStream(), socket.getOutputStream())
    }

    override fun close() {
        registration?.let { runCatching { nsd.unregisterService(it) } }
        registration = null
        super.close()
    }

    fun discoverPeers(onPeers: (List<LanPeer>) -> Unit) {
        // Stopping first leaves at most one discovery listener registered.
        stopDiscovery()
        // Keyed by service name, so a service resolved again replaces its entry and a lost one can
        // be removed; linkedMapOf keeps peers in the order they were first found.
        val peers = linkedMapOf<String, LanPeer>()
        discovery = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(info: NsdServiceInfo, error: Int) {}
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        val host = info.host?.hostAddress ?: return
                        peers[info.serviceName] = LanPeer("$host:${info.port}", info.serviceName, host)
                        // Each change reports the whole current list, not just the peer that
                        // changed.
                        onPeers(peers.values.toList())
                    }
                })
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                peers.remove(info.serviceName)
                onPeers(peers.values.toList())
            }
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, error: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, error: Int) {}
        }.also { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it) }
    }

    fun stopDiscovery() {
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discovery = null
    }
}
