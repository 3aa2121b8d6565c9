package com.brirerex.app

import android.content.Context
import com.brirerex.app.data.auth.TokenStore

/**
 * Same body as clearTokensSecond: it only calls TokenStore.clear.
 */
suspend fun clearTokensFirst(context: Context) {
    TokenStore.clear(context)
}
