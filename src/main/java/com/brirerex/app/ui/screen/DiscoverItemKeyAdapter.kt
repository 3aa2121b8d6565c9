package com.brirerex.app.ui.screen

import com.brirerex.app.data.model.V1DiscoverItem

// LazyList key 适配器：把 (V1DiscoverItem) -> Any? 的 key 函数适配到 (Int) -> Any?。
internal class DiscoverItemKeyAdapter(
  private val key: (V1DiscoverItem?) -> Any?,
  private val items: List<V1DiscoverItem?>,
) : (Int) -> Any? {
  /**
   * Index must lie within items, or the lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
