/*
 * Gson-mapped verification flags with a derived any-of check.
 */
package com.brirerex.app.data.model

import com.google.gson.annotations.SerializedName

/** 已认证标志。 */
data class V1VerifiedFlags(
    val realname: Boolean = false,
    val realperson: Boolean = false,
    @SerializedName("realperson_realname") val realpersonRealname: Boolean = false,
) {
    /**
     * True when any one of the three flags is set.
     */
    val any: Boolean get() = realname || realperson || realpersonRealname
}
