/*
 * Streams mock ADAS data to WebSocket clients: at startup two classpath text resources are read in
 * the background into in-memory lists, and each client request type starts its own coroutine loop
 * on that client's channel. The car-position loop walks the vehicle list one entry every 200 ms
 * while pushConfig.pushStart is nonzero, publishing the current index in carPos. The fence and V2X
 * loops poll carPos and send fixed messages when it reaches chosen indexes. The isFence and isV2x
 * flags limit some of those sends, and the car loop clears them whenever pushing is stopped.
 */
package com.solvivan.wsmock.push

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONObject
import com.solvivan.wsmock.ChannelManager
import com.solvivan.wsmock.PushConfig
import com.solvivan.wsmock.RequestParamHandler
import com.solvivan.wsmock.bean.DriveInOrOut
import com.solvivan.wsmock.utils.FileIoUtil
import io.netty.channel.Channel
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import jakarta.annotation.PostConstruct
import jakarta.annotation.PreDestroy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Component
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

@Component
class AdasPushTask(
    private val resourceLoader: ResourceLoader,
    private val pushConfig: PushConfig,
) :
    PushTask {

    /**
     * Start time in milliseconds, logged in readMockFile, which lets separate instances be told
     * apart in the log.
     */
    private val instanceId = System.currentTimeMillis()
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    private val channelManager = ChannelManager.instance
    /**
     * Filled by the IO coroutine in readMockFile while push loops may already be reading it; the
     * copy-on-write list lets those reads run without locking.
     */
    private val carDst: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Index of the vehicle line being sent, written only by pushCarPos and read by the fence and
     * V2X loops on other threads, hence volatile.
     */
    @Volatile
    private var carPos: Int = 0
    private val preDst: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Guards set by compareAndSet just before a send, and reset to false by pushCarPos whenever
     * pushStart is 0.
     */
    private val isFence = AtomicBoolean(false)
    private val isV2x = AtomicBoolean(false)

    @PostConstruct
    fun readMockFile() {
        logger.info("创建 AdasPushTask 实例，ID: $instanceId")
        var resource = resourceLoader.getResource("classpath:adasm/CarVehicle_fz.txt")
        // Loading runs off the calling thread, so this method returns before either list holds
        // data; the vehicle list is loaded first, then the target list.
        CoroutineScope(Dispatchers.IO).launch {
            FileIoUtil.getMockToList(resource.inputStream, carDst)
            resource = resourceLoader.getResource("classpath:adasm/PerTarget.txt")
            FileIoUtil.getMockToList(resource.inputStream, preDst)
        }
    }

    @PreDestroy
    fun destroy() {
        carDst.clear()
        preDst.clear()
    }

    override fun pushMsgFromType(type: String, channel: Channel) {
        // Each recognised type launches an independent coroutine bound to this channel, so a
        // repeated request of the same type starts another loop alongside the first.
        when (type) {
            RequestParamHandler.PARAM_TYPE_VALUE_1 -> {
                pushCarPos(channel)
            }

            RequestParamHandler.PARAM_TYPE_VALUE_2 -> {
                pushPre(channel)
            }

            RequestParamHandler.PARAM_TYPE_VALUE_3 -> {
                pushFence(channel)
            }

            RequestParamHandler.PARAM_TYPE_VALUE_4 -> {
                pushV2x(channel)
            }

            else -> {
                // Any other type gets one reply, the JSON object {"type":"adas"}, and no loop.
                sendMsg(channel, JSONObject().apply {
                    put("type", "adas")
                }.toJSONString())
            }
        }
    }

    private fun pushCarPos(channel: Channel) {
        CoroutineScope(Dispatchers.Default).launch {
            while (isActive) {
                // While pushing is stopped, carPos goes back to 0 and both one-shot flags are
                // released, so the fence and V2X messages can fire again on the next run. A loop
                // whose channel has closed ends here, after that reset.
                if (pushConfig.pushStart.get() == 0) {
                    carPos = 0
                    isV2x.set(false)
                    isFence.set(false)
                    if (!channel.isActive) break
                    delay(200)
                    continue
                }
                // One run publishes every index to carPos and sends its line, 200 ms apart, so 600
                // lines take about 120 s.
                if (carDst.isNotEmpty()) {
                    for (i in carDst.indices) {
                        // If pushing is stopped mid-run, the remaining indexes are skipped without
                        // delay and carPos keeps its last value until the reset branch runs.
                        if (pushConfig.pushStart.get() == 0) {
                            continue
                        } else {
                            carPos = i
                        }
                        sendMsg(channel, carDst[i])
                        delay(200)
                    }
                    // Clearing pushStart after a full pass plays the list once per start; the next
                    // pass of the outer loop takes the reset branch.
                    pushConfig.pushStart.set(0)
                }
            }
        }
    }

    private fun pushPre(channel: Channel) {
        CoroutineScope(Dispatchers.Default).launch {
            // If the list is still empty at launch, this waits until it is loaded.
            while (preDst.isEmpty() && channel.isActive) delay(100)
            // This 2 s pause comes before every cycle, including the first.
            delay(2000)
            preDst.forEach {
                sendMsg(channel, it)
                delay(500)
            }
            // Relaunches itself while the channel is open, so the list repeats. With 10 lines, one
            // cycle takes about 2 s + 10 × 0.5 s = 7 s.
            if (channel.isActive) pushPre(channel)
        }
    }

    private fun pushFence(channel: Channel) {
        CoroutineScope(Dispatchers.Default).launch {
            // Polls every 50 ms, so an index held for 200 ms is seen by about four polls; the
            // isFence flag decides which of them send.
            while (isActive && channel.isActive) {
                if (carPos == 0) {
                    delay(100)
                    continue
                }
                // At 130 the flag is set and released around the send, so it only holds off a
                // sender running at the same moment, not a repeat on the next poll.
                if (carPos == 130) {
                    if (isFence.compareAndSet(false, true)) {
                        DriveInOrOut().apply {
                            finished = true
                        }.let {
                            sendMsg(channel, JSON.toJSONString(it))
                        }
                        isFence.set(false)
                    }
                } else if (carPos == 500) {
                    if (isFence.compareAndSet(false, true)) {
                        DriveInOrOut().apply {
                            finished = false
                        }.let {
                            sendMsg(channel, JSON.toJSONString(it))
                        }
                    }
                }
                delay(50)
            }
        }
    }

    /**
     * Broadcast form of the fence logic: it sends to every channel whose request type is
     * PARAM_TYPE_VALUE_3, and index 0 releases the guard. Both 130 and 500 send finished = true;
     * only 130 releases the flag afterwards.
     */
    private fun takeFen(index: Int) {
        when (index) {
            0 -> {
                isFence.set(false)
            }

            130 -> {
                if (isFence.compareAndSet(false, true)) {
                    DriveInOrOut().apply {
                        finished = true
                    }.let { obj ->
                        filterTypeChannels(RequestParamHandler.PARAM_TYPE_VALUE_3).forEach {
                            sendMsg(it.value, JSON.toJSONString(obj))
                        }
                    }
                    isFence.set(false)
                }
            }

            500 -> {
                if (isFence.compareAndSet(false, true)) {
                    DriveInOrOut().apply {
                        finished = true
                    }.let { obj ->
                        filterTypeChannels(RequestParamHandler.PARAM_TYPE_VALUE_3).forEach {
                            sendMsg(it.value, JSON.toJSONString(obj))
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed hexadecimal payloads, sent unchanged as WebSocket text frames at the carPos indexes
     * checked in pushV2x.
     */
    private val SHIGONG_V2X =
        "F2000004193C01000001980D93029B14323731323800000000000000000000011102004500030004000139373737353064302D616162662D346462312D623234622D303263653862343662623238000001980D9302993E0E8555123AFBF9FFFFFFFF0026050064000001000000000000000000000000000000000000000000000000000000000"
    private val JIAOCHALUKOU_V2X =
        "F2000004193C01000001980D93029B14323731323800000000000000000000011102004500030004000139373737353064302D616162662D346462312D623234622D303263653862343662623238000001980D9302993E0E8555123AFBF9FFFFFFFF00840500640000010000000000000000000000000000000000000000000000000000000000"
    private val RENXINGHENGDAO_V2X =
        "F2000004193C01000001980D93029B14323731323800000000000000000000011102004500030004000139373737353064302D616162662D346462312D623234622D303263653862343662623238000001980D9302993E0E8555123AFBF9FFFFFFFF007205006400000100000000000000000000000000000000000000000000000000000000"
    private val QIANPENG_V2X =
        "F2000000745E01000001995C134B2914595A4D4E3030340000000000000023B8006266313137666466612D666566662D303130302D383564632D33353835303030306163623001000001995C134B294570A9A217BA61FFFFFFFFFF008B0031B92E4570A95117BA62B1FFFFFFFF0089000493E00100020000000000000000000000000000"
    private val RUOSHI_V2X =
        "F2000004193C01000001995BD8FCB114595A4D4E3030340000000000000000011101004500030004000166623031303331332D663633662D343138312D623633322D333537623463383635646361000001995BD8FC544570F8E817BA370BFFFFFFFF159005000A000001FFFFFFFFFFFFFFFFFFFFFFFFFFFF00002435303333323435362D333033302D333033302D333533302D33303333333435333339353500000000000000000000000000000"
    private val XIANSU_V2X =
        "F2000004193C010000019B8793FAE914534D3030303030310000000000000001110207D000030004000137656266346363372D383133322D343530302D386262632D6132356539386138356433380000019B8793FAE94570A34217BA687AFFFFFFFF0055050064000001FFFFFFFFFFFFFFFFFFFFFFFFFFFF0000000000000000000000000000000000000000000000000000000000000000000000000000"

    private fun pushV2x(channel: Channel) {
        CoroutineScope(Dispatchers.Default).launch {
            while (isActive && channel.isActive) {
                if (pushConfig.pushStart.get() == 0) {
                    delay(100)
                    continue
                }
                // Below index 100 none of the trigger indexes can match, so the loop only waits.
                if (carPos < 100) {
                    delay(100)
                    continue
                }
                // With polls every 150 ms and each index held for 200 ms, an index is seen by one
                // or two polls; every payload but the last releases isV2x right after sending.
                if (carPos == 200) {
                    pushV2xAtomic(channel, SHIGONG_V2X)
                } else if (carPos == 230) {
                    pushV2xAtomic(channel, JIAOCHALUKOU_V2X)
                } else if (carPos == 260) {
                    pushV2xAtomic(channel, RENXINGHENGDAO_V2X)
                } else if (carPos == 320) {
                    pushV2xAtomic(channel, QIANPENG_V2X)
                } else if (carPos == 350) {
                    pushV2xAtomic(channel, RUOSHI_V2X)
                } else if (carPos == 400) {
                    // XIANSU_V2X leaves isV2x set, so after it nothing more from this loop is sent
                    // until pushing stops and pushCarPos clears the flag.
                    pushV2xAtomic(channel, XIANSU_V2X, false)
                }
                delay(150)
            }
        }
    }

    private fun pushV2xAtomic(channel: Channel, str: String, change: Boolean = true) {
        // Only the caller that flips the flag from false to true sends; with change = false the
        // flag remains true afterwards.
        if (isV2x.compareAndSet(false, true)) {
            sendMsg(channel, str)
            if (change) isV2x.set(false)
        }
    }

    private fun filterTypeChannels(type: String): Map<String, Channel> {
        // Channels without the request-params attribute are left out rather than matched.
        return channelManager.getAllChannels().filterValues { channel ->
            if (channel.hasAttr(RequestParamHandler.REQUEST_PARAMS_KEY)) {
                val params = channel.attr(RequestParamHandler.REQUEST_PARAMS_KEY).get()
                params.get(RequestParamHandler.PARAM_TYPE_KEY) == type
            } else false
        }
    }

    private fun sendMsg(channel: Channel, msg: String) {
        // A closed channel is unregistered instead of written to.
        if (!channel.isActive) {
            channelManager.removeChannel(channel)
            return
        }
        // The id is read before the write so the failure listener can name the client.
        val clientId = channel.id().asShortText()
        val frame = TextWebSocketFrame(msg)
        channel.writeAndFlush(frame)
            .addListener { future ->
                if (!future.isSuccess) {
                    println("推送消息给客户端[$clientId]失败：${future.cause()?.message}")
                    channelManager.removeChannel(channel)
                }
            }
    }

}
