/*
 * Holds two boolean flags, ok and cleared, both false unless set.
 */
package com.brirerex.app.data.model

data class V1Ok(val ok: Boolean = false, val cleared: Boolean = false)
