/*
 * Checks through the platform context that TokenStore starts with dark mode on, stores a token,
 * and that clear() empties the token but keeps the dark-mode choice.
 */
package com.brirerex.app.data.auth

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    @Test
    fun tokenAndDarkModeRoundTrip() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // With nothing saved yet, dark mode reads true.
        assertEquals(true, TokenStore.getDarkMode(ctx))
        TokenStore.saveToken(ctx, "t1")
        TokenStore.setDarkMode(ctx, false)
        assertEquals("t1", TokenStore.getToken(ctx))
        TokenStore.clear(ctx)
        assertEquals("", TokenStore.getToken(ctx))
        // clear() leaves the false set earlier in place.
        assertEquals(false, TokenStore.getDarkMode(ctx))
        // Puts dark mode back to its default of true.
        TokenStore.setDarkMode(ctx, true)
    }
}
