/*
 * Carries a quiz outcome: radar scores, role tags and suggestions, answered and total counts,
 * label mapping with key order, and daily-limit flags with a taken-at time.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a JSON body missing a field gives zero, false, empty or null here
 * instead of failing.
 */
data class V1QuizResult(
    val radar: V1Radar = V1Radar(),
    @SerializedName("role_tags") val roleTags: List<String> = emptyList(),
    val suggested: List<String> = emptyList(),
    val answered: Int = 0,
    val total: Int = 0,
    @SerializedName("answered_by_quiz") val answeredByQuiz: Boolean = false,
    // 雷达标签（key→label）与键顺序
    @SerializedName("radar_labels") val radarLabels: Map<String, String> = emptyMap(),
    @SerializedName("radar_keys") val radarKeys: List<String> = emptyList(),
    // 是否今日已完成
    @SerializedName("taken_today") val takenToday: Boolean = false,
    @SerializedName("limit_reached") val limitReached: Boolean = false,
    @SerializedName("quiz_taken_at") val quizTakenAt: String? = null,
)
