/*
 * Payment confirmation outcome; member stays null unless the response supplies one.
 */
package com.brirerex.app.data.model

data class PayConfirmData(
    val ok: Boolean = false,
    val already: Boolean = false,
    val member: PayMember? = null
)
