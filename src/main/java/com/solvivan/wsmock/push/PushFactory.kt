/*
 * Routes a Netty channel to a push task: the request path stored as a channel attribute picks the
 * task, and the type in the params attribute selects which mock data it pushes.
 */
package com.solvivan.wsmock.push

import com.solvivan.wsmock.RequestParamHandler
import io.netty.channel.Channel
import org.springframework.stereotype.Component

/**
 * 消息推送工厂
 *
 */
@Component
class PushFactory(private val adasPushTask: AdasPushTask) {

    /**
     * 从path中获取对应的mock数据处理任务并执行
     */
    fun pushMsgFromPath(channel: Channel) {
        // 获取请求path
        val path = if (channel.hasAttr(RequestParamHandler.REQUEST_PATH_KEY)) {
            channel.attr(RequestParamHandler.REQUEST_PATH_KEY).get()
        } else {
            ""
        }
        // 创建推送任务
        val pushTask: PushTask = createPushProduct(path)

        // 根据param获取type
        val type = if (channel.hasAttr(RequestParamHandler.REQUEST_PARAMS_KEY)) {
            val params = channel.attr(RequestParamHandler.REQUEST_PARAMS_KEY).get()
            params[RequestParamHandler.PARAM_TYPE_KEY]
        } else {
            ""
        }

        // If the params map lacks the type key, type is null and nothing is pushed; a channel with
        // no params attribute passes an empty type.
        type?.let { pushTask.pushMsgFromType(it, channel) }
    }


    /**
     * 根据[path]参数创建Push产品
     *
     * @param path Channel请求path
     *
     */
    private fun createPushProduct(path: String): PushTask {
        // Only "/ws/adas" maps to a task; any other path throws, including the empty path used
        // when the channel has no path attribute.
        return when (path) {
            "/ws/adas" -> adasPushTask
            else -> throw IllegalArgumentException("Unknown product type")
        }
    }


}
