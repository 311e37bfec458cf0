/*
 * Immutable value with one status string; NaviMockBean builds one with "ok".
 */
package com.solvivan.wsmock.bean

data class FResult(
    val status: String
)
