/*
 * One answer choice on the quiz scale: a numeric value and its label.
 */
package com.brirerex.app.data.model

data class V1QuizScale(val value: Int = 3, val label: String = "")
