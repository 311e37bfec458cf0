package com.solvivan.wsmock.push

import io.netty.channel.Channel

/**
 * 推送任务接口
 *
 */
interface PushTask {

    /**
     * 从[type]参数中获取mock数据并推送给[channel]参数执行
     */
    fun pushMsgFromType(type: String, channel: Channel)
}
