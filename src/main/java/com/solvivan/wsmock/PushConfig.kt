/*
 * Holds the push switch and interval as one shared Spring bean; the controller sets the switch,
 * and it is reset to 0 when the bean is destroyed.
 */
package com.solvivan.wsmock

import jakarta.annotation.PreDestroy
import org.springframework.stereotype.Component
import java.util.concurrent.atomic.AtomicInteger

@Component
class PushConfig {
    /**
     * 全局开关：是否启用WebSocket定时推送
     */
    val pushStart: AtomicInteger = AtomicInteger(0)

    /**
     * 推送间隔（毫秒）
     */
    var pushInterval: Long = 5000L

    @PreDestroy
    fun destroy() {
        // 关闭时，关闭推送开关
        pushStart.set(0)
    }
}
