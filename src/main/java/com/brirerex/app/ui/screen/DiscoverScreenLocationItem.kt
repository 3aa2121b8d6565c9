/*
 * Shows a one-line location status in the Discover list with a tappable re-locate link. The label
 * and the click handler each call LocationHelper.hasPermission, so both the text and the action
 * depend on the same permission check. With permission, a tap starts reportLocationAndLoadSameCity
 * in the given scope and hands it the shared list and paging state. Without permission, the tap
 * asks for location access through a launcher owned by the caller, which handles the result.
 */
package com.brirerex.app.ui.screen

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brirerex.app.data.model.V1DiscoverItem
import com.brirerex.app.ui.theme.FS_TINY
import com.brirerex.app.ui.theme.SPACE_H
import com.brirerex.app.ui.theme.amber
import com.brirerex.app.ui.theme.textSub
import com.brirerex.app.util.LocationHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 发现页的定位提示行：显示当前排序依据；点「重新定位」时有权限就在协程里刷新，没有就申请定位权限。 */
@Composable
internal fun LazyItemScope.DiscoverScreenLocationItem(
    context: Context,
    scope: CoroutineScope,
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    emptyHint: MutableState<String?>,
    notice: MutableState<String?>,
    list: MutableState<List<V1DiscoverItem>>,
    page: MutableState<Int>,
    maxPage: MutableState<Int>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SPACE_H).padding(bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label is chosen from the permission check made during composition.
        Text(
            text = if (LocationHelper.hasPermission(context)) "按当前定位排序，由近到远" else "未开启定位，按资料里的城市匹配",
            color = textSub, fontSize = FS_TINY
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "重新定位",
            color = amber,
            fontSize = FS_TINY,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable {
                // Permission is checked again when tapped, so the branch follows any grant or
                // revocation since the row was last composed.
                if (LocationHelper.hasPermission(context)) {
                    // The call runs inside launch, so it can be a suspend function. The same scope
                    // is also passed in, which lets it start further coroutines.
                    scope.launch { reportLocationAndLoadSameCity(context, scope, loadingMore, loading, failed, emptyHint, notice, list, page, maxPage) }
                } else {
                    // Fine and coarse location are requested in one launch. The launcher's result
                    // maps each permission name to whether it was granted.
                    permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
        )
    }
}
