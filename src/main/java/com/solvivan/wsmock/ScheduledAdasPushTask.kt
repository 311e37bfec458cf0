/*
 * Spring component that holds mock vehicle lines and builds timestamped push messages.
 * readMockFile starts a coroutine on the Default dispatcher to fill carDst from a classpath text
 * file and returns at once. Code that reads carDst right after that call may therefore see it
 * empty or partly filled. pushMsgToClients fetches the registered channels and logs a JSON message
 * at debug level.
 */
package com.solvivan.wsmock

import com.alibaba.fastjson2.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.solvivan.wsmock.utils.FileIoUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Component
import java.time.LocalDateTime

@Component
class ScheduledAdasPushTask(
    private val resourceLoader: ResourceLoader
) {

    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    private val channelManager = ChannelManager.instance

    /**
     * Passed as the target list to FileIoUtil.getMockToList, which runs on a background coroutine.
     */
    var carDst: MutableList<String> = mutableListOf()
    private var carDstIndex = 0

    // 异步加载mock数据
    fun readMockFile() {
        val classpathResource = resourceLoader.getResource("classpath:adasm/CarVehicle_fz.txt")
        // A new scope is made on each call and not kept, so the launched job cannot be cancelled
        // from this class.
        CoroutineScope(Dispatchers.Default).launch {
            FileIoUtil.getMockToList(classpathResource.inputStream, carDst)
        }
    }

    fun pushMsgToType1() {
    }

    fun pushMsgToClients() {
        val allChannels = channelManager.getAllChannels()
        // 自定义推送消息（示例：JSON格式）
        val msgObj = JSONObject()
        msgObj["content"] = "定时推送消息 - ${LocalDateTime.now()}"

        logger.debug("msgObj = $msgObj")
    }
}
