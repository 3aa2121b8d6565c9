/*
 * Renders a logout entry for a lazy list as a fixed gap followed by a full-width, square-cornered
 * outlined button in the danger colour. The constructor supplies the coroutine scope, the context
 * and the callback. The click handler uses all three, so they must stay valid for as long as the
 * button can be pressed.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.Session
import com.brirerex.app.data.auth.TokenStore
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.dangerRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onLoggedOut: () -> Unit,
) {
    // Logout button: clears the session, drops the stored token in the background, then reports the logout.
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Fixed 20dp gap between this button and whatever precedes it in the list.
        Spacer(Modifier.height(20.dp))
        // Session token and profile are reset synchronously before onLoggedOut runs, so the
        // callback already sees an empty token and a null profile. TokenStore.clear is only
        // launched on the scope and not awaited, so it may finish after the callback.
        OutlinedButton(onClick = { Session.token = ""; Session.profile = null; scope.launch { TokenStore.clear(context) }; onLoggedOut() }, modifier = Modifier.fillMaxWidth().padding(horizontal = SPACE_H).height(46.dp), shape = RoundedCornerShape(0.dp), colors = ButtonDefaults.outlinedButtonColors(contentColor = dangerRed), content = { Text("退出登录") })
    }
}
