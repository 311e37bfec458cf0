/*
 * Wraps a list of DrData records together with a code string and a msg string.
 */
package com.solvivan.wsmock.bean

data class DrFenceBean(
    val code: String,
    val `data`: List<DrData>,
    val msg: String
)
