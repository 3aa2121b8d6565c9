/*
 * Returns null for every argument, ignoring the item passed in.
 */
package com.brirerex.app.ui.screen

private object PhotoGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
