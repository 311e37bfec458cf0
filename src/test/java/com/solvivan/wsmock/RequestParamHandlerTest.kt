/*
 * Tests RequestParamHandler alone in an EmbeddedChannel. An HTTP request leaves the handler with
 * its URI cut to "/ws", while the full path and the query parameters stay on the channel as
 * attributes. Text frames pass through unchanged and keep their reference count.
 */
package com.solvivan.wsmock

import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RequestParamHandlerTest {

    @Test
    fun storesPathAndParamsAndCutsTheUri() {
        val channel = EmbeddedChannel(RequestParamHandler())
        channel.writeInbound(DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/ws/adas?type=1&a=b=c&flag&type=4"))
        val request = channel.readInbound<FullHttpRequest>()
        assertEquals("/ws", request.uri())
        assertEquals("/ws/adas", channel.attr(RequestParamHandler.REQUEST_PATH_KEY).get())
        // A later duplicate key wins ("type" ends as 4, not 1). A value is split only at its first
        // '=' ("b=c"), and a key with no '=' ("flag") is left out.
        assertEquals(mapOf("type" to "4", "a" to "b=c"), channel.attr(RequestParamHandler.REQUEST_PARAMS_KEY).get())
        request.release()
    }

    @Test
    fun passesTextFramesOn() {
        val channel = EmbeddedChannel(RequestParamHandler())
        channel.writeInbound(TextWebSocketFrame("hi"))
        val frame = channel.readInbound<TextWebSocketFrame>()
        assertEquals("hi", frame.text())
        // A count of 1 shows the handler passed the frame on without releasing it or retaining it
        // again.
        assertEquals(1, frame.refCnt())
        frame.release()
    }
}
