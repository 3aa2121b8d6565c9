/*
 * Ignores its argument and returns null for every input.
 */
package com.brirerex.app.ui.screen

internal object NullItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
