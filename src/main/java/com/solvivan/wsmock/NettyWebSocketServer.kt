/*
 * Starts a Netty WebSocket server on a configurable port, 8089 by default, when the Spring bean is
 * created, and closes it when the bean is destroyed. Startup runs in a coroutine on the IO
 * dispatcher, so bean creation does not wait for it. That coroutine builds the pipeline, probes
 * the port, binds, and then blocks on the server channel's close future. The boss and worker
 * groups are shared by start and stop, and both shut them down.
 */
package com.solvivan.wsmock

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.handler.stream.ChunkedWriteHandler
import io.netty.util.concurrent.DefaultThreadFactory
import jakarta.annotation.PostConstruct
import jakarta.annotation.PreDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import java.net.BindException
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * 基于Netty的WebSocket服务端
 */
@Component
class NettyWebSocketServer(
    @Value("\${netty.websocket.port:8089}") private val port: Int,
    private val webSocketHandler: WebSocketHandler
) {
    private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private val websocketPath = "/ws"


    // 线程组配置
    private val bossGroup = NioEventLoopGroup(1); // 接收连接（设计为单线程）
    private val workerThreadNum = 1
    private val workerGroup =
        NioEventLoopGroup(workerThreadNum, DefaultThreadFactory("netty-worker-thread")) // 处理读写事件
    private var serverChannelFuture: ChannelFuture? = null

    @PostConstruct
    fun start() {

        // The scope is created here and never stored, so stop cannot cancel it; the coroutine ends
        // only when the close future completes or startup fails.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bootstrap = ServerBootstrap()
                bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel::class.java)
                    .option(ChannelOption.SO_BACKLOG, 8192) // 全连接队列（适应高并发）
                    .childOption(ChannelOption.SO_KEEPALIVE, true) // 开启心跳保活
                    .childHandler(object : ChannelInitializer<SocketChannel>() {
                        // Runs once per accepted connection; the parameter check sits after
                        // aggregation and before the upgrade, so it sees the whole handshake
                        // request, and the same webSocketHandler instance joins every pipeline,
                        // which Netty allows only for a handler marked sharable.
                        override fun initChannel(ch: SocketChannel) {
                            val pipeline = ch.pipeline()
                            // 1. HTTP编解码器（处理初始握手请求）
                            pipeline.addLast(HttpServerCodec())
                            // 2. 大消息处理（支持最大1MB的HTTP请求）
                            pipeline.addLast(ChunkedWriteHandler())
                            pipeline.addLast(HttpObjectAggregator(1024 * 1024))
                            // 3. 自定义参数校验Handler（前置过滤非法连接）
                            pipeline.addLast(RequestParamHandler())
                            // 4. WebSocket协议处理器（处理握手）
                            pipeline.addLast(WebSocketServerProtocolHandler(websocketPath))
                            // 5. 自定义WebSocket消息Handler（处理业务消息）
                            pipeline.addLast(webSocketHandler)
                        }
                    })

                val address = InetSocketAddress(port)
                // Probes the port by binding a throwaway socket that use closes at once; the real
                // bind below can still fail, and that failure is logged by the catch.
                val isPortAvailable = ServerSocket().use { socket ->
                    try {
                        socket.bind(address)
                        true // 端口可用
                    } catch (e: BindException) {
                        false // 端口已被占用
                    }
                }
                if (!isPortAvailable) {
                    logger.error("端口$port 已被占用，启动失败！");
                    // Returning still runs the finally block, so the event loop groups are shut
                    // down on this path too.
                    return@launch
                }

                // 绑定端口并启动
                serverChannelFuture = bootstrap.bind(port).sync()
                logger.info("Netty WebSocket服务启动成功，端口：$port")
                // Blocks this IO thread until the server channel closes, which stop triggers; the
                // finally block then shuts the groups down.
                serverChannelFuture?.channel()?.closeFuture()?.sync()

            } catch (e: Exception) {
                logger.error("Netty服务启动失败", e)
            } finally {
                // 优雅关闭线程组
                bossGroup.shutdownGracefully()
                workerGroup.shutdownGracefully()
                logger.info("Netty线程组已关闭")
            }
        }

    }

    @PreDestroy
    fun stop() {
        // If binding never succeeded the future is null and the close is skipped; otherwise
        // closing completes the future that start waits on.
        serverChannelFuture?.channel()?.close()?.sync()
        bossGroup.shutdownGracefully()
        workerGroup.shutdownGracefully()
        logger.info("Netty WebSocket服务已关闭")
    }
}
