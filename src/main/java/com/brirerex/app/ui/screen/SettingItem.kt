/*
 * Holds one settings row: a name, an optional value, and whether a switch shows.
 */
package com.brirerex.app.ui.screen

internal data class SettingItem(val name: String, val value: String? = null, val showSwitch: Boolean = false)
