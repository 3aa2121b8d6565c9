package com.brirerex.app.data.model

/** v1 通用响应包络 { code, msg, data }；code=0 为成功 */
data class V1Resp<T>(
    val code: Int = -1,
    val msg: String = "",
    val data: T? = null
) {
    /**
     * A response without code keeps the default -1, so ok is false.
     */
    val ok: Boolean get() = code == 0
}
