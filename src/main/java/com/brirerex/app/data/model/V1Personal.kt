/*
 * Holds personal profile fields as strings, plus a visibility setting per field. Fields are read
 * and updated by their snake_case key, updates return copies, and toMap emits those same keys with
 * the visibility map.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

data class V1Personal(
    val height: String = "",
    val weight: String = "",
    @SerializedName("body_type") val bodyType: String = "",
    val education: String = "",
    val occupation: String = "",
    val marriage: String = "",
    val visible: Map<String, String> = emptyMap() // key -> "all"|"hidden"
) {
    operator fun get(k: String): String = when (k) {
        "height" -> height; "weight" -> weight; "body_type" -> bodyType
        "education" -> education; "occupation" -> occupation; "marriage" -> marriage
        else -> ""
    }

    fun set(k: String, v: String) = when (k) {
        "height" -> copy(height = v); "weight" -> copy(weight = v); "body_type" -> copy(bodyType = v)
        "education" -> copy(education = v); "occupation" -> copy(occupation = v); "marriage" -> copy(marriage = v)
        else -> this
    }

    /**
     * A key missing from visible counts as shown; only the exact value "hidden" hides it.
     */
    fun hidden(k: String): Boolean = visible[k] == "hidden"

    /**
     * The new pair replaces any earlier entry for k, and false writes "all" rather than removing
     * the key.
     */
    fun withHidden(k: String, hidden: Boolean): V1Personal =
        copy(visible = visible + (k to if (hidden) "hidden" else "all"))

    fun toMap(): Map<String, Any?> = mapOf(
        "height" to height, "weight" to weight, "body_type" to bodyType,
        "education" to education, "occupation" to occupation, "marriage" to marriage,
        "visible" to visible
    )
}
