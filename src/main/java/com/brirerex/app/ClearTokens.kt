package com.brirerex.app

import android.content.Context
import com.brirerex.app.data.auth.TokenStore

suspend fun clearTokens(context: Context) {
    TokenStore.clear(context)
}
