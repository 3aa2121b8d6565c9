/*
 * Pairs one radar dimension key with its score value.
 */
package com.brirerex.app.data.model

data class V1RadarTop(val key: String = "", val value: Int = 0)
