/*
 * Provides the post detail screen's snackbar slot, bound to the caller's SnackbarHostState.
 */
package com.brirerex.app.ui.screen

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun PostDetailSnackbarHost(snackbar: SnackbarHostState) { SnackbarHost(snackbar) }
