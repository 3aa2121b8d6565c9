/*
 * Internal immutable card description made of text fields plus a list of gradient colors.
 */
package com.brirerex.app.ui.screen

import androidx.compose.ui.graphics.Color

internal data class Course(
    val key: String,
    val title: String,
    val badge: String,
    val subtitle: String,
    val gradient: List<Color>,
)
