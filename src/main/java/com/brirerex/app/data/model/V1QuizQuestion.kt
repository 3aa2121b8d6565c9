/*
 * One quiz question: its numeric id and the text shown.
 */
package com.brirerex.app.data.model

data class V1QuizQuestion(val id: Int = 0, val text: String = "")
