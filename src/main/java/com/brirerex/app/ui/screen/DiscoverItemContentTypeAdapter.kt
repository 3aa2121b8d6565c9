package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1DiscoverItem

// LazyList contentType 适配器：把 (V1DiscoverItem) -> Any? 的类型函数适配到 (Int) -> Any?。
internal class DiscoverItemContentTypeAdapter(
  private val contentType: (V1DiscoverItem?) -> Any?,
  private val items: List<V1DiscoverItem?>,
) : (Int) -> Any? {
  /**
   * Looked up at call time, so items must cover every index the list requests.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
