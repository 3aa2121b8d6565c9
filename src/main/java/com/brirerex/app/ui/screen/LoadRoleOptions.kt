/*
 * Fills the role options and their display labels once, from the config's role tags, keeping only
 * recognised tags.
 */
package com.brirerex.app.ui.screen

import androidx.compose.runtime.MutableState
import com.brirerex.app.data.network.V1Call

internal suspend fun loadRoleOptions(roleOptions: MutableState<List<String>>, roleLabels: MutableState<Map<String, String>>) {
    // Returns without a network call when the options are already loaded, so repeated calls do
    // nothing.
    if (roleOptions.value.isNotEmpty()) return

    val r = V1Call.run(::fetchConfig)
    // Keep only known role tags; fall back to all three when none remain
    val keys = (if (r.ok) r.data else null)?.reference?.roleTags?.takeIf { it.isNotEmpty() }
        ?.filter { it == "dom" || it == "sub" || it == "switch" }
        .orEmpty()
        .ifEmpty { listOf("dom", "sub", "switch") }

    roleOptions.value = keys
    // The labels are fixed names, set even for tags filtered out of the options.
    roleLabels.value = mapOf("dom" to "Dominant", "sub" to "Submissive", "switch" to "Switch")
}
