package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 用户的完整画像数据，所有字段均有默认值。 */
data class Profile(
    val id: Int = 0,
    val nickname: String = "",
    val avatar: String = "",
    @SerializedName("is_member") val isMember: Boolean = false,
    @SerializedName("member_expire") val memberExpire: String = "",
    val bio: String = "",
    val city: String = "",
    val gender: String = "",
    @SerializedName("age_group") val ageGroup: String = "",
    @SerializedName("age") val age: Int = 0,
    val stats: ProfileStats = ProfileStats(),
    @SerializedName("is_following") val isFollowing: Boolean = false,
    @SerializedName("role_tags") val roleTags: List<String> = emptyList(),
    val radar: V1Radar = V1Radar(),
    val pcsm: V1Pcsm = V1Pcsm(),
    @SerializedName("circle_profile") val circle: V1Circle = V1Circle(),
    @SerializedName("role_position") val rolePosition: List<String> = emptyList(),
    @SerializedName("experience_level") val experienceLevel: String = "",
    @SerializedName("interest_tags") val interestTags: List<String> = emptyList(),
    @SerializedName("fetish_tags") val fetishTags: List<String> = emptyList(),
    @SerializedName("personal_profile") val personal: V1Personal = V1Personal(),
    @SerializedName("self_intro") val selfIntro: String = "",
    @SerializedName("voice_signature") val voiceSignature: String = "",
    @SerializedName("profile_score") val profileScore: Int = 0,
    val verified: V1VerifiedFlags = V1VerifiedFlags(),
    @SerializedName("match_score") val matchScore: Int? = null,
    @SerializedName("fate_bell") val fateBell: Boolean = false,
    val photos: List<String> = emptyList(),
)
