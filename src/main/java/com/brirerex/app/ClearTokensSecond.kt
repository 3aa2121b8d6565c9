package com.brirerex.app

import android.content.Context
import com.brirerex.app.data.auth.TokenStore

/**
 * Identical to clearTokensFirst: it only calls TokenStore.clear with this context.
 */
suspend fun clearTokensSecond(context: Context) {
    TokenStore.clear(context)
}
