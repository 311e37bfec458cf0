/*
 * Holds one fence record with its id, name, a triple-nested list of doubles as geometry, and its
 * FenceChild entries.
 */
package com.solvivan.wsmock.bean

data class DrData(
    val fenceChildList: List<FenceChild>,
    val geom: List<List<List<Double>>>,
    val id: String,
    val name: String
)
