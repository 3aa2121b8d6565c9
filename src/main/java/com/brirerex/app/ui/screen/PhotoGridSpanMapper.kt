/*
 * Adapts a per-photo span function to the grid's scope-and-index form. It looks up items[index]
 * and forwards the same scope. An index outside items throws.
 */
package com.brirerex.app.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class PhotoGridSpanMapper(
    private val span: (LazyGridItemSpanScope, LocalPhoto) -> GridItemSpan,
    private val items: List<LocalPhoto>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
