package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1CompanionMsg

private class CompanionItemContentType(
    private val items: List<V1CompanionMsg>,
) : (Int) -> Any? {
    // Items share a single content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // An index outside the list throws rather than yielding null.
        items[index]
        return null
    }
}
