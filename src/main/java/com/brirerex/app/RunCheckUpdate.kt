/*
 * Calls the given suspend checkUpdate once, in the caller's coroutine.
 */
package com.brirerex.app

suspend fun runCheckUpdate(checkUpdate: suspend () -> Unit) {
    checkUpdate()
}
