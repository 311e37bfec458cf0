/*
 * Reads a stream's text lines into a caller-supplied list.
 */
package com.solvivan.wsmock.utils

import java.io.InputStream

/**
 * 文件读写工具
 *
 */
object FileIoUtil {

    /**
     * 获取文件[inputStream]数据放入[dst]中
     */
    fun getMockToList(inputStream: InputStream, dst: MutableList<String>) {
        // use closes the stream even when reading fails; lines read before the failure stay in
        // dst.
        inputStream.use {
            val reader = it.bufferedReader()
            reader.forEachLine { line -> dst.add(line) }
        }
    }

}
