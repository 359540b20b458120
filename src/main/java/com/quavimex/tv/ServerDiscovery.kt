/*
 * Finds servers on the local network by sending one UDP probe and collecting JSON replies until a
 * time window closes. discoverServers sends the probe and then receives replies until the
 * deadline, keeping only replies whose "app" field is "kino". Each kept reply becomes an http URL
 * built from the sender's address and the port it advertised.
 */
package com.quavimex.tv

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.json.JSONObject

data class DiscoveredServer(val name: String, val url: String)

object ServerDiscovery {
    private const val DISCOVERY_PORT = 41234
    private const val PROBE_MESSAGE = "KINO_DISCOVER"

    fun discoverServers(timeoutMs: Int = 1800): List<DiscoveredServer> {
        val results = linkedMapOf<String, DiscoveredServer>()

        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket().apply {
                broadcast = true
                // Each receive gives up after 450 ms so the deadline check runs again, which means
                // the loop can run up to about 450 ms past timeoutMs.
                soTimeout = 450
            }

            val requestData = PROBE_MESSAGE.toByteArray(Charsets.UTF_8)
            // The kino.discovery.address system property can replace the default all-hosts
            // broadcast address.
            val requestPacket = DatagramPacket(
                requestData,
                requestData.size,
                InetAddress.getByName(System.getProperty("kino.discovery.address", "255.255.255.255")),
                DISCOVERY_PORT
            )
            socket.send(requestPacket)

            val endTime = System.currentTimeMillis() + timeoutMs
            // A reply longer than 1024 bytes is cut short, which usually makes the JSON parse
            // fail, so the reply is skipped.
            val buffer = ByteArray(1024)

            while (System.currentTimeMillis() < endTime) {
                try {
                    val responsePacket = DatagramPacket(buffer, buffer.size)
                    socket.receive(responsePacket)

                    val payload = String(
                        responsePacket.data,
                        0,
                        responsePacket.length,
                        Charsets.UTF_8
                    )

                    val json = JSONObject(payload)
                    if (json.optString("app") != "kino") {
                        continue
                    }

                    val port = json.optInt("port", 8096)
                    val name = json.optString("name", "KINO Server")
                    val host = responsePacket.address.hostAddress ?: continue
                    val url = "http://$host:$port"
                    results[url] = DiscoveredServer(name, url)
                } catch (_: SocketTimeoutException) {
                    // keep polling until discovery window expires
                } catch (_: Exception) {
                    // skip malformed packets
                }
            }
        } catch (_: Exception) {
            // no-op: fall back to whatever was found so far
        } finally {
            socket?.close()
        }

        // Servers found before a failure are still returned, and the list is empty if no reply
        // came.
        return results.values.toList()
    }
}
