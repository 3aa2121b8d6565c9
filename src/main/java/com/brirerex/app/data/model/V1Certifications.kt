/*
 * Holds three certification flags, each with an optional timestamp read from its snake_case key,
 * and derived properties that tally the flags on each read.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The count is worked out again on every access, so realname and realperson true with
 * realpersonRealname false gives 2, and isComplete is false.
 */
data class V1Certifications(
    val realname: Boolean = false,
    val realperson: Boolean = false,
    @SerializedName("realperson_realname") val realpersonRealname: Boolean = false,
    @SerializedName("realname_at") val realnameAt: Long? = null,
    @SerializedName("realperson_at") val realpersonAt: Long? = null,
    @SerializedName("realperson_realname_at") val realpersonRealnameAt: Long? = null,
) {
    // Number of certifications that are set
    val count: Int get() = listOf(realname, realperson, realpersonRealname).count { it }
    // All three are set
    val isComplete: Boolean get() = count == 3
}
