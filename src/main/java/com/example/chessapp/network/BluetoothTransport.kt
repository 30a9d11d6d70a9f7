/*
 * Opens a Bluetooth RFCOMM socket for the shared line protocol, either by listening as host or by
 * connecting to a device's address, with both sides matching on SERVICE_UUID.
 */
package com.example.chessapp.network

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

object AppPermissions {
    /** The runtime permissions the Bluetooth calls need; before Android 12 they are granted at install. */
    val bluetooth: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyArray()
}

@SuppressLint("MissingPermission")
class BluetoothTransport(scope: CoroutineScope) : StreamTransport(scope) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6f1c2a52-93d4-4c1e-9a57-2b8c3e0d7a11")
    }

    @Suppress("DEPRECATION")
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * Pairs each bonded device's name, or its address when it has no name, with the address that
     * join expects; the list is empty when there is no adapter or the permission is refused.
     */
    fun bondedDevices(): List<Pair<String, String>> = try {
        adapter?.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address }
    } catch (_: SecurityException) {
        emptyList()
    }

    override fun host() = open {
        val server = adapter.listenUsingRfcommWithServiceRecord("Chess", SERVICE_UUID)
        // Stored so that close() can end a blocking accept; use closes the server after the first
        // connection, so only one peer is accepted.
        listener = server
        val socket = server.use { it.accept() }
        Link(socket, socket.inputStream, socket.outputStream)
    }

    override fun join(address: String) = open {
        val socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERVICE_UUID)
        socket.connect()
        Link(socket, socket.inputStream, socket.outputStream)
    }
}
