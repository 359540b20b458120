/*
 * Fakes the answering side of network discovery for tests. A UDP socket is bound on a fixed port
 * when the object is built, at the address in the kino.discovery.address system property. A daemon
 * thread sends every given reply, in order, back to the sender of each exact probe, and counts
 * those probes. close() shuts the socket, which makes the blocked receive throw and so ends the
 * thread.
 */
package com.quavimex.tv

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.util.concurrent.atomic.AtomicInteger

/** Answers each KINO_DISCOVER probe on the discovery setting's address with the given replies. */
class LoopbackResponder(private vararg val replies: String) : AutoCloseable {
    /**
     * With the property unset, getByName(null) gives the loopback address.
     */
    private val socket = DatagramSocket(41234, InetAddress.getByName(System.getProperty("kino.discovery.address")))
    val probes = AtomicInteger()

    init {
        Thread {
            val buffer = ByteArray(256)
            try {
                while (true) {
                    val probe = DatagramPacket(buffer, buffer.size)
                    socket.receive(probe)
                    // Any other datagram is skipped and is not counted in probes.
                    if (String(probe.data, 0, probe.length) != "KINO_DISCOVER") continue
                    probes.incrementAndGet()
                    replies.forEach {
                        val data = it.toByteArray()
                        socket.send(DatagramPacket(data, data.size, probe.socketAddress))
                    }
                }
            } catch (_: SocketException) {
                // closed
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()
}
