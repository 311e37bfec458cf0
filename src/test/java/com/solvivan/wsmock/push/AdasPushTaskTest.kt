package com.solvivan.wsmock.push

import com.solvivan.wsmock.PushConfig
import io.netty.channel.embedded.EmbeddedChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.springframework.core.io.DefaultResourceLoader
import org.springframework.test.util.ReflectionTestUtils
import java.util.concurrent.atomic.AtomicBoolean

class AdasPushTaskTest {

    @Test
    fun loopsOfClosedChannelsStop() {
        val pushConfig = PushConfig()
        val task = AdasPushTask(DefaultResourceLoader(), pushConfig)
        task.readMockFile()
        listOf("1", "3", "4").forEach { task.pushMsgFromType(it, EmbeddedChannel().apply { close() }) }
        Thread.sleep(500)
        // A track loop still running for the closed type-1 channel would move carPos on.
        pushConfig.pushStart.set(1)
        Thread.sleep(500)
        assertEquals(0, ReflectionTestUtils.getField(task, "carPos"))
        // Fence and V2X loops still running would take the one-shot flags at 500 and 400.
        ReflectionTestUtils.setField(task, "carPos", 500)
        Thread.sleep(300)
        ReflectionTestUtils.setField(task, "carPos", 400)
        Thread.sleep(300)
        assertFalse((ReflectionTestUtils.getField(task, "isFence") as AtomicBoolean).get())
        assertFalse((ReflectionTestUtils.getField(task, "isV2x") as AtomicBoolean).get())
    }
}
