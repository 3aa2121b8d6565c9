/*
 * Stores a login token and a dark-mode flag in one Preferences DataStore reached through the
 * Context; getters read a single snapshot of the stored values, while setters and clear each
 * change one key inside an edit transaction.
 */
package com.brirerex.app.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared instance for this file name, so all TokenStore calls use the same
 * store.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("huiyu_prefs")

object TokenStore {
    private val TOKEN = stringPreferencesKey("app_token")
    private val DARK_MODE = booleanPreferencesKey("dark_mode")

    // An absent token comes back as an empty string, the same result as a saved empty token.
    suspend fun getToken(context: Context): String =
        context.dataStore.data.map { it[TOKEN] ?: "" }.first()

    suspend fun saveToken(context: Context, token: String) {
        context.dataStore.edit { it[TOKEN] = token }
    }

    suspend fun clear(context: Context) {
        // Only the token is removed; the dark-mode flag is kept.
        context.dataStore.edit { it.remove(TOKEN) }
    }

    /** 默认开启夜间模式 */
    suspend fun getDarkMode(context: Context): Boolean =
        context.dataStore.data.map { it[DARK_MODE] ?: true }.first()

    suspend fun setDarkMode(context: Context, on: Boolean) {
        context.dataStore.edit { it[DARK_MODE] = on }
    }
}
