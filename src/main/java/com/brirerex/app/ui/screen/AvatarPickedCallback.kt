/*
 * Adapts a picked image Uri into a call to handleAvatarPicked, capturing the editor's state
 * holders, coroutine scope and context at construction so the callback can be passed wherever a
 * (Uri) -> Unit is expected.
 */
package com.brirerex.app.ui.screen

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class AvatarPickedCallback(
    private val avatarState: MutableState<String>,
    private val scope: CoroutineScope,
    private val uploadingState: MutableState<Boolean>,
    private val context: Context,
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val nameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val urlState: MutableState<String>,
) : (Uri) -> Unit {
    /**
     * Each pick forwards the same captured holders along with the new Uri, so repeated picks all
     * act on one shared set of screen state.
     */
    override fun invoke(uri: Uri): Unit = handleAvatarPicked(
        avatarState = avatarState,
        scope = scope,
        uploadingState = uploadingState,
        context = context,
        loadingState = loadingState,
        errorState = errorState,
        nameState = nameState,
        bioState = bioState,
        urlState = urlState,
        uri = uri,
    )
}
