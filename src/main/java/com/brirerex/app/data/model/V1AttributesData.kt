/*
 * Pairs profile attributes with a score that Gson reads from the profile_score key.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1AttributesData(
    val attributes: V1Attributes = V1Attributes(),
    @SerializedName("profile_score") val profileScore: Int = 0,
)
