/*
 * Same shape as FenceChild, but drFenceId is a Long and smMapServiceId an Int, and it has no
 * modelManagerId or default values.
 */
package com.solvivan.wsmock.bean

data class FenceChilds(
    val drFenceId: Long,
    val name: String,
    val smMapServiceId: Int,
    val type: String,
    val url: String
)
