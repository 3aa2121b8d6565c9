package com.brirerex.app.ui.screen

// Default item key for the room list: no key.
private object PublicChatItemsDefault : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument; every item maps to null.
     */
    override fun invoke(item: Any?) = null
}
