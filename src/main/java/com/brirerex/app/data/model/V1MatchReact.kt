/*
 * Holds a matched flag, an action string and a convId read from the conv_id key.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1MatchReact(
    val matched: Boolean = false,
    @SerializedName("conv_id") val convId: Int = 0,
    val action: String = "",
)
