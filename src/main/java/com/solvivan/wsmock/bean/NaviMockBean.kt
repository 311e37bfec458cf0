/*
 * code and msg start as 0 and empty and can be changed, while result is always an FResult with
 * status "ok".
 */
package com.solvivan.wsmock.bean

class NaviMockBean {

    var code: Int = 0

    var msg: String = ""

    val result = FResult("ok")

}
