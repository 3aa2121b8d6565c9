package com.brirerex.app.data.model

/**
 * Reports how many album items were removed, and defaults to 0 when absent.
 */
data class V1AlbumRemoveData(val removed: Int = 0)
