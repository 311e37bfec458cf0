/*
 * Holds an optional location list and an optional list of route point lists; both stay null until
 * set.
 */
package com.solvivan.wsmock.bean

class ReqFence {

    var location: List<Double>? = null

    var routes: List<List<Double>>? = null

}
