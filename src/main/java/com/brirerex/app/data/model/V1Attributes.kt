package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 属性中心 */
data class V1Attributes(@SerializedName("role_tags") val roleTags: List<String> = emptyList(),
                        val radar: V1Radar = V1Radar(), val pcsm: V1Pcsm = V1Pcsm(),
                        @SerializedName("circle_profile") val circle: V1Circle = V1Circle(),
                        @SerializedName("personal_profile") val personal: V1Personal = V1Personal(),
                        @SerializedName("self_intro") val selfIntro: String = "",
                        @SerializedName("voice_signature") val voiceSignature: String = "",
                        val latitude: Double? = null, val longitude: Double? = null)
