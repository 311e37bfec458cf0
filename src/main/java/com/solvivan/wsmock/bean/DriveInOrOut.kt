/*
 * Mutable record linking a vehicleId and timestamp to a fenceId; each field stays empty, false,
 * zero or null until set.
 */
package com.solvivan.wsmock.bean

class DriveInOrOut {

    var vehicleId :String = ""
    var finished :Boolean = false
    var name :String = ""
    var timestamp :Long = 0L
    var fenceId :Long = 0L
    var fenceChildList :List<FenceChilds>?= null

}
