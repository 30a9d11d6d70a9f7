/*
 * Defines the transport contract and its shared line protocol. open closes any earlier session,
 * connects on the IO dispatcher, starts a writer that drains the outbox, and reads lines into
 * incoming until end of stream or an error. State goes to CONNECTING, then CONNECTED or FAILED,
 * and then DISCONNECTED when the link ends or close() runs.
 */
package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

enum class TransportType { BLUETOOTH, LAN }

interface ConnectionTransport {
    val state: StateFlow<ConnectionState>
    /** Where others join while this side hosts over LAN (host:port), else null. */
    val hostAddress: StateFlow<String?>
    val incoming: SharedFlow<String>
    fun host()
    fun join(address: String)
    fun send(line: String)
    fun close()
}

/** The line protocol over a socket's streams; the transports differ only in how they open the socket. */
abstract class StreamTransport(private val scope: CoroutineScope) : ConnectionTransport {
    class Link(val socket: Closeable, val input: InputStream, val output: OutputStream)

    override val state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val hostAddress = MutableStateFlow<String?>(null)
    override val incoming = MutableSharedFlow<String>(extraBufferCapacity = 64)
    protected var listener: Closeable? = null
    private var socket: Closeable? = null
    /**
     * Each open makes a new outbox, so lines sent while connecting wait here and reach the peer
     * once the writer starts.
     */
    private var outbox = Channel<String>(Channel.UNLIMITED)
    private var job: Job? = null

    protected fun open(connect: () -> Link) {
        close()
        state.value = ConnectionState.CONNECTING
        val out = Channel<String>(Channel.UNLIMITED).also { outbox = it }
        job = scope.launch(Dispatchers.IO) {
            val link = try {
                connect()
            } catch (e: Exception) {
                // Once close() has cancelled the job, isActive is false, so a connect aborted by
                // closing the listener leaves DISCONNECTED rather than FAILED.
                if (isActive) state.value = ConnectionState.FAILED
                return@launch
            }
            socket = link.socket
            state.value = ConnectionState.CONNECTED
            launch {
                val writer = link.output.bufferedWriter()
                // Each message is one line with its own flush, so a line containing a newline
                // reaches the peer as two lines.
                for (line in out) writer.apply { write(line); newLine(); flush() }
            }
            try {
                val reader = link.input.bufferedReader()
                // With no collector, emit drops the line; slow collectors get a 64-line buffer
                // before emit suspends the reader.
                while (true) incoming.emit(reader.readLine() ?: break)
            } catch (_: Exception) {
            }
            if (isActive) state.value = ConnectionState.DISCONNECTED
            // Closing the channel ends the writer's loop.
            out.close()
            link.socket.close()
        }
    }

    override fun send(line: String) {
        outbox.trySend(line)
    }

    override fun close() {
        job?.cancel()
        // Closing the sockets unblocks a pending accept, connect or read, which cancelling the
        // coroutine alone does not interrupt.
        listOfNotNull(listener, socket).forEach { runCatching { it.close() } }
        listener = null
        socket = null
        hostAddress.value = null
        state.value = ConnectionState.DISCONNECTED
    }
}
