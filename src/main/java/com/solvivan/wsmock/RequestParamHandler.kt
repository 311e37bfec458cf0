/*
 * Captures the query string of the WebSocket upgrade request. On a FullHttpRequest, channelRead
 * splits the URI at the first "?", stores the path and a key/value map as channel attributes, and
 * rewrites the URI to the first three characters of the path before forwarding. Text frames are
 * retained and passed on unchanged. The companion keys are how the stored values are read back
 * from the channel.
 */
package com.solvivan.wsmock

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.util.AttributeKey

// 解析请求URL，将路径与参数映射保存到channel属性中
class RequestParamHandler : SimpleChannelInboundHandler<TextWebSocketFrame>() {

    companion object {
        /**
         * Set on each upgrade request; holds an empty map when the URI has no "?".
         */
        val REQUEST_PARAMS_KEY: AttributeKey<Map<String, String>> = AttributeKey.valueOf("REQUEST_PARAMS")
        val REQUEST_PATH_KEY: AttributeKey<String> = AttributeKey.valueOf("REQUEST_PATH")
        /**
         * Parameter name and its expected values; nothing in this class compares against them.
         */
        val PARAM_TYPE_KEY = "type"
        val PARAM_TYPE_VALUE_1 = "1"
        val PARAM_TYPE_VALUE_2 = "2"
        val PARAM_TYPE_VALUE_3 = "3"
        val PARAM_TYPE_VALUE_4 = "4"
    }

    override fun channelRead0(ctx: ChannelHandlerContext?, msg: TextWebSocketFrame?) {
        // Text frames go on to the business handler; retain balances the release that follows.
        ctx?.fireChannelRead(msg?.retain())
    }

    /**
     * Overrides channelRead, not channelRead0, so the HTTP upgrade request is seen. A non-frame
     * message is forwarded by super.channelRead, and a text frame by channelRead0.
     */
    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg is FullHttpRequest) {
            val uri = msg.uri()
            val (path, params) = parseUri(uri)
            // Example: "/ws/abc?type=2&x=" stores path "/ws/abc" and params {type=2, x=""}, and
            // the forwarded URI becomes "/ws".
            ctx.channel().attr(REQUEST_PATH_KEY).set(path)
            ctx.channel().attr(REQUEST_PARAMS_KEY).set(params)
            // 修改请求路径（去掉URL参数，只保留路径前三个字符）
            msg.setUri(path.take(3))
        }
        // A FullHttpRequest is not a TextWebSocketFrame, so super forwards it without releasing
        // it.
        super.channelRead(ctx, msg)
    }

    private fun parseUri(uri: String): Pair<String, Map<String, String>> {
        // Only the first "?" splits, so a later "?" stays inside the parameter string.
        val splitIndex = uri.indexOf("?")
        return if (splitIndex == -1) {
            // 无参数，直接返回路径
            uri to emptyMap()
        } else {
            // 分割路径和参数
            val path = uri.substring(0, splitIndex)
            val paramStr = uri.substring(splitIndex + 1)
            path to parseParams(paramStr)
        }
    }

    private fun parseParams(paramStr: String): Map<String, String> {
        val params = mutableMapOf<String, String>()
        if (paramStr.isBlank()) return params

        paramStr.split("&")
            .filter { it.isNotBlank() }
            .forEach { param ->
                val keyValue = param.split("=", limit = 2)
                // Pieces without "=" are dropped. "a=b=c" maps a to "b=c". A repeated key keeps
                // its last value. Keys and values are trimmed but not URL-decoded.
                if (keyValue.size == 2) {
                    val key = keyValue[0].trim()
                    val value = keyValue[1].trim()
                    params[key] = value
                }
            }
        return params
    }
}
