/*
 * Holds one user card from a discover response as Gson reads it. @SerializedName ties snake_case
 * JSON keys to camelCase properties, and keys without the annotation must match the property name
 * exactly.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and keys missing from
 * the JSON keep these values. matchScore, distanceKm and radarTop stay null rather than zero when
 * absent.
 */
data class V1DiscoverItem(
    val id: Int = 0,
    val nickname: String = "",
    val avatar: String = "",
    val gender: String = "",
    @SerializedName("age_group") val ageGroup: String = "",
    val city: String = "",
    @SerializedName("role_tags") val roleTags: List<String> = emptyList(),
    @SerializedName("is_member") val isMember: Boolean = false,
    val verified: V1VerifiedFlags = V1VerifiedFlags(),
    @SerializedName("profile_score") val profileScore: Int = 0,
    val online: Boolean = false,
    @SerializedName("match_score") val matchScore: Int? = null,
    @SerializedName("fate_bell") val fateBell: Boolean = false,
    @SerializedName("distance_km") val distanceKm: Double? = null,
    val photos: List<String> = emptyList(),
    @SerializedName("is_following") val isFollowing: Boolean = false,
    val bio: String = "",
    @SerializedName("radar_top") val radarTop: V1RadarTop? = null,
    @SerializedName("highlight_tags") val highlightTags: List<String> = emptyList(),
)
