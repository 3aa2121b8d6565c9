/*
 * Holds only a nullable profile, which stays null when JSON omits it.
 */
package com.brirerex.app.data.model

data class MeData(
    val profile: Profile? = null,
)
