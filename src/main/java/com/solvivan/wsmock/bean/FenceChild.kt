package com.solvivan.wsmock.bean

/**

"drFenceId": "66",
"modelManagerId": "bh9447430570010000",
"name": "兵团4结",
"smMapServiceId": "5cc45e85084f9c2565992450",
"type": "2dServ",
 */
data class FenceChild(
    val drFenceId: String,
    val modelManagerId: String="",
    val name: String,
    val smMapServiceId: String="",
    val type: String,
    val url: String
)
