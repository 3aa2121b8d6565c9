/*
 * Wraps a room intro string, which is empty by default.
 */
package com.brirerex.app.data.model

data class V1RoomIntroData(val intro: String = "")
