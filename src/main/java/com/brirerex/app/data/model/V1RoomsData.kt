/*
 * Holds two room lists, rooms and mine, each empty by default.
 */
package com.brirerex.app.data.model

data class V1RoomsData(
    val rooms: List<V1Room> = emptyList(),
    val mine: List<V1Room> = emptyList(),
)
