/*
 * Runs the whole program end to end in one Spring context: MVC on a random port and the Netty
 * WebSocket server on a port picked before start-up. The tests call /mock/startnavi to switch
 * pushing on or off and post to /grid/findDrFence/list. They also open WsClient listeners on
 * /ws/adas with a type parameter and compare what arrives against the mock files under adasm.
 * Tests that start the track stop it in finally, so the next test begins with pushing off.
 */
package com.solvivan.wsmock

import com.alibaba.fastjson2.JSON
import com.solvivan.wsmock.bean.DriveInOrOut
import com.solvivan.wsmock.bean.ReqFence
import com.solvivan.wsmock.push.AdasPushTask
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.core.io.ClassPathResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.util.ReflectionTestUtils
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Every job through the running program: Spring MVC on a random port, the Netty WebSocket server
 * on a free port, clients from java.net.http. One context, so Netty binds once.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WsmockApplicationTests {

    companion object {
        /**
         * Binding port 0 makes the OS assign a free port; the socket is closed at once and only
         * the number is kept for Netty.
         */
        private val wsPort = ServerSocket(0).use { it.localPort }

        @JvmStatic
        @DynamicPropertySource
        fun nettyPort(registry: DynamicPropertyRegistry) {
            // The supplier is registered before the context is built, so Netty listens on the same
            // port that ws() connects to.
            registry.add("netty.websocket.port") { wsPort }
        }
    }

    @Autowired
    lateinit var rest: TestRestTemplate

    @Autowired
    lateinit var adasPushTask: AdasPushTask

    /**
     * Collects the text messages of one client, or of several into one queue, and notes when the
     * server closes it.
     */
    class WsClient(path: String, val messages: LinkedBlockingQueue<String> = LinkedBlockingQueue()) : WebSocket.Listener {
        /**
         * Completes with the server's close status code, or -1 on error.
         */
        val closed = CompletableFuture<Int>()
        /**
         * Holds the fragments of one text message until the fragment marked last arrives.
         */
        private val part = StringBuilder()

        init {
            // Netty binds in a coroutine after start-up, so retry until the port answers.
            var tries = 0
            while (true) {
                try {
                    // join throws while the port refuses connections. After 100 failed tries,
                    // about ten seconds, the last exception is rethrown.
                    HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(path), this).join()
                    break
                } catch (e: Exception) {
                    if (++tries > 100) throw e
                    Thread.sleep(100)
                }
            }
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            part.append(data)
            if (last) {
                messages.add(part.toString())
                part.setLength(0)
            }
            // The Java WebSocket delivers only as many messages as were requested, so without this
            // request the client would stop after the first one.
            webSocket.request(1)
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            closed.complete(statusCode)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            closed.complete(-1)
        }

        /**
         * Gives null on timeout, so a missing message fails the assertion instead of blocking.
         */
        fun next(seconds: Long): String? = messages.poll(seconds, TimeUnit.SECONDS)
    }

    private fun ws(query: String, messages: LinkedBlockingQueue<String> = LinkedBlockingQueue()) =
        WsClient("ws://localhost:$wsPort$query", messages)

    /**
     * Reads the same classpath files the server pushes, one entry per line.
     */
    private fun lines(name: String) = ClassPathResource("adasm/$name").inputStream.bufferedReader().readLines()

    private fun startNavi(start: Int): Map<*, *> =
        JSON.parseObject(rest.getForObject("/mock/startnavi?start=$start", String::class.java), Map::class.java)

    /** Stops the track and lets every pushCarPos loop see the stop before the next test starts it. */
    private fun stopNavi(): Map<*, *> = startNavi(0).also { Thread.sleep(500) }

    @Test
    fun startNaviSwitchesPushing() {
        val on = startNavi(1)
        assertEquals(200, on["code"])
        assertEquals("推送开关已启用", on["msg"])
        assertEquals("ok", (on["result"] as Map<*, *>)["status"])
        assertEquals("推送开关已禁用", stopNavi()["msg"])
        // Leaving out the start parameter is rejected with 400.
        assertEquals(400, rest.getForEntity("/mock/startnavi", String::class.java).statusCode.value())
    }

    @Test
    fun findDrFenceReturnsTheFixedFence() {
        val req = ReqFence().apply {
            location = listOf(116.5, 39.8)
            routes = listOf(listOf(116.5, 39.8))
        }
        // The ReqFence is sent as JSON. The response code is read as a string, so "200" is
        // compared.
        val body = JSON.parseObject(rest.postForObject("/grid/findDrFence/list", req, String::class.java))
        assertEquals("200", body.getString("code"))
        val fences = body.getJSONArray("data")
        assertEquals(1, fences.size)
        assertEquals("1950831908083998722", fences.getJSONObject(0).getString("id"))
        assertEquals(2, fences.getJSONObject(0).getJSONArray("fenceChildList").size)

        val json = HttpHeaders().apply { contentType = MediaType.APPLICATION_JSON }
        // A JSON content type with no body is rejected with 400.
        val noBody = rest.postForEntity("/grid/findDrFence/list", HttpEntity<String>(null, json), String::class.java)
        assertEquals(400, noBody.statusCode.value())
    }

    @Test
    fun type1PlaysTheTrackFromTheFirstLine() {
        val car = ws("/ws/adas?type=1")
        try {
            startNavi(1)
            // The first five lines must arrive in file order, each within five seconds; this shows
            // type 1 starts at the first line.
            lines("CarVehicle_fz.txt").take(5).forEach { assertEquals(it, car.next(5)) }
        } finally {
            stopNavi()
        }
    }

    @Test
    fun type2PushesThePerceptionTargets() {
        val pre = ws("/ws/adas?type=2")
        // Type 2 sends every line of PerTarget.txt without startNavi being called.
        lines("PerTarget.txt").forEach { assertEquals(it, pre.next(5)) }
    }

    @Test
    fun type3And4FireAtTheirTrackIndices() {
        val fence = ws("/ws/adas?type=3")
        // Two type-4 clients: a V2X loop that never suspends would starve the track on two cores.
        // They share one queue, since isV2x lets only one of them through when both poll at once.
        val v2x = LinkedBlockingQueue<String>()
        ws("/ws/adas?type=4", v2x)
        ws("/ws/adas?type=4", v2x)
        val car = ws("/ws/adas?type=1")
        try {
            startNavi(1)
            val enter = JSON.parseObject(fence.next(60), DriveInOrOut::class.java)
            assertTrue(enter.finished)
            // The number of track lines already received marks where in the track the fence
            // message fired; the six-line window allows for a few lines arriving around the check.
            assertTrue(car.messages.size in 129..134, "fence at line ${car.messages.size}")

            // The private field is read by reflection, so the expected V2X text is whatever the
            // task holds.
            val shigong = ReflectionTestUtils.getField(adasPushTask, "SHIGONG_V2X")
            assertEquals(shigong, v2x.poll(60, TimeUnit.SECONDS))
            // As with the fence, the track count when V2X arrives must fall in a six-line window.
            assertTrue(car.messages.size in 199..204, "V2X at line ${car.messages.size}")
        } finally {
            stopNavi()
        }
    }

    @Test
    fun otherTypesGetOneAdasMessageAndOtherPathsAreClosed() {
        val other = ws("/ws/adas?type=9")
        // An unknown type gets exactly one fixed message.
        assertEquals("""{"type":"adas"}""", other.next(5))
        // A path other than /ws/adas is closed; closed holds the status code, or -1 if the
        // connection failed.
        assertNotNull(ws("/ws/other").closed.get(5, TimeUnit.SECONDS))
    }
}
