/*
 * Gson binds the voice_signature and profile_score JSON keys to these fields.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1VoiceData(
    @SerializedName("voice_signature") val voiceSignature: String = "",
    @SerializedName("profile_score") val profileScore: Int = 0
)
