/*
 * Gson model of a quiz paper: answer scale choices, radar keys with display labels, and questions.
 * Fields absent from the JSON keep their empty defaults.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1QuizPaper(
    val total: Int = 0,
    val scale: List<V1QuizScale> = emptyList(),
    @SerializedName("radar_keys") val radarKeys: List<String> = emptyList(),
    @SerializedName("radar_labels") val radarLabels: Map<String, String> = emptyMap(),
    val questions: List<V1QuizQuestion> = emptyList(),
)
