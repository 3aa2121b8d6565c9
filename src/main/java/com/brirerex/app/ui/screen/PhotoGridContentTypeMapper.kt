/*
 * Looks up the photo at an index and returns its content type.
 */
package com.brirerex.app.ui.screen

private class PhotoGridContentTypeMapper(
    private val contentType: (LocalPhoto) -> Any?,
    private val items: List<LocalPhoto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
