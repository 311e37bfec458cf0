/*
 * Sharable, Spring-managed handler that keeps ChannelManager's shared registry in step with
 * WebSocket connections. A channel is registered only when the handshake-complete event arrives;
 * pushFactory.pushMsgFromPath then starts pushes for it. It is removed on channelInactive or after
 * an exception. Incoming frames are consumed and dropped. One instance serves every channel, so it
 * keeps no per-connection state.
 */
package com.solvivan.wsmock

import com.solvivan.wsmock.push.PushFactory
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import org.springframework.stereotype.Component

// 自定义消息处理器（处理WebSocket消息）
@ChannelHandler.Sharable
@Component
class WebSocketHandler(
private val pushFactory: PushFactory
) : SimpleChannelInboundHandler<WebSocketFrame>() {

    private val channelManager = ChannelManager.instance

    // 新客户端连接时添加到集合
    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        // WebSocketServerProtocolHandler fires this event after the upgrade. Other events skip
        // registration but are still forwarded by the super call.
        if (evt is WebSocketServerProtocolHandler.HandshakeComplete) {
            // WebSocket握手完成
            val channel = ctx.channel()
            channelManager.addChannel(channel)
            // 按请求路径推送消息
            pushFactory.pushMsgFromPath(channel)
        }
        super.userEventTriggered(ctx, evt)
    }

    // 客户端断开时从集合移除
    override fun channelInactive(ctx: ChannelHandlerContext) {
        val channel = ctx.channel()
        // super is not called, so the inactive event stops at this handler.
        channelManager.removeChannel(channel)
    }

    // 客户端消息处理（当前忽略客户端发来的消息）
    override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
    }

    // 异常处理
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        val channel = ctx.channel()
        val clientId = channel.id().asShortText()
        println("客户端[$clientId]发生异常：${cause.message}")
        // Closing makes the channel inactive, which also calls removeChannel, so removal can run
        // twice for the same channel.
        ctx.close()
        channelManager.removeChannel(channel)
    }
}
