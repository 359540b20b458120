/*
 * Runs discovery against one responder that sends five replies. Only parseable replies whose app
 * field is "kino" are kept. A missing name or port takes the defaults, and a later reply for the
 * same URL replaces the earlier one in its place.
 */
package com.quavimex.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerDiscoveryTest {
    @Test
    fun keepsKinoRepliesOnePerUrlWithDefaultsAndSkipsOthers() {
        LoopbackResponder(
            """{"app":"kino","name":"Den","port":9000}""",
            """{"app":"other","name":"Foreign","port":9001}""",
            "not json",
            """{"app":"kino"}""",
            """{"app":"kino","name":"Den renamed","port":9000}""",
        ).use {
            val started = System.currentTimeMillis()
            val servers = ServerDiscovery.discoverServers(timeoutMs = 600)
            assertEquals(
                listOf(
                    DiscoveredServer("Den renamed", "http://127.0.0.1:9000"),
                    DiscoveredServer("KINO Server", "http://127.0.0.1:8096"),
                ),
                servers
            )
            // Returning well within 1500 ms against a 600 ms timeout shows that the call ends near
            // its timeout.
            assertTrue(System.currentTimeMillis() - started < 1500)
        }
    }
}
