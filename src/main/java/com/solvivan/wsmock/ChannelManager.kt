/*
 * Keeps one process-wide registry of connected Netty channels in a ConcurrentHashMap, keyed by
 * each channel's short id text and shared through the singleton instance. Callers add and remove
 * channels on connect and disconnect, group them by a channel attribute, and push text WebSocket
 * frames to them. A failed or inactive send removes that channel from the registry.
 */
package com.solvivan.wsmock

import io.netty.channel.Channel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.util.AttributeKey
import java.util.concurrent.ConcurrentHashMap

class ChannelManager private constructor() {
    companion object {
        val instance: ChannelManager = ChannelManager()
    }

    // 在线Channel列表
    private val onlineChannels = ConcurrentHashMap<String, Channel>()
    /**
     * Returns the registry map itself rather than a copy, so any change a caller makes alters the
     * registry directly.
     */
    fun getAllChannels(): ConcurrentHashMap<String, Channel> {
        return onlineChannels
    }

    /**
     * 添加Channel（客户端连接成功时调用）
     */
    fun addChannel(channel: Channel) {
        // The short id text is the key, so a channel whose short text matches an existing key
        // replaces that entry.
        val clientId = channel.id().asShortText()
        onlineChannels[clientId] = channel
        println("Channel添加成功：$clientId，当前在线数：${onlineChannels.size}")
    }

    /**
     * 删除Channel（客户端断开时调用）
     */
    fun removeChannel(channel: Channel) {
        val clientId = channel.id().asShortText()
        onlineChannels.remove(clientId)

    }

    /**
     * 根据客户端ID获取Channel（精准推送）
     */
    fun getChannel(clientId: String): Channel? {
        return onlineChannels[clientId]
    }

    /**
     * 按类型分组Channel（未设置类型的归入"default"，只收录活跃Channel）
     */

    fun groupChannelByType(typeKey: AttributeKey<String>): Map<String, List<Channel>> {
        val groupMap = mutableMapOf<String, MutableList<Channel>>()

        for ((_, channel) in onlineChannels) {
            val type = channel.attr(typeKey).get() ?: "default"
            // Every type seen gets a list, even when none of its channels is active, so a type
            // with only inactive channels maps to an empty list.
            groupMap.putIfAbsent(type, mutableListOf())
            if (channel.isActive) {
                groupMap[type]?.add(channel)
            }
        }
        return groupMap
    }

    fun sendMsgFromType(typeChannels: Map<String, Channel>, msg: String) {
        if (typeChannels.isEmpty()) return
        for (entry in typeChannels.entries) {
            val clientId = entry.key
            val channel = entry.value
            if (channel.isActive) {
                val frame = TextWebSocketFrame(msg)
                // The listener runs only after the write completes, so a failed channel is removed
                // some time after this loop has moved on.
                channel.writeAndFlush(frame).addListener { future ->
                    if (!future.isSuccess) {
                        println("推送消息给客户端[${clientId}]失败：${future.cause()?.message}")
                        removeChannel(channel)
                    }
                }
            } else {
                removeChannel(channel)
            }
        }
    }

}
