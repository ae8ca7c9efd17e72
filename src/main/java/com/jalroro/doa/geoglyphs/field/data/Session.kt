package com.jalroro.doa.geoglyphs.field.data

import android.content.Context
import android.content.SharedPreferences
import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Persistent signed-in user + language. The user is stored as JSON in SharedPreferences. */
class Session(context: Context) {
    /**
     * Property initializers run in order, so prefs must come before _user, whose initial value
     * reads from it.
     */
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private val _user = MutableStateFlow(loadUser())
    val user: StateFlow<SessionUser?> = _user

    private val _lang = MutableStateFlow(prefs.getString("lang", "en") ?: "en")
    val lang: StateFlow<String> = _lang

    fun setLang(code: String) {
        // The value is saved first, then observers of lang are notified.
        prefs.edit().putString("lang", code).apply()
        _lang.value = code
    }

    /** Auth token saved at sign-in; null when none is stored. */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    /** Time of the last sync for the current user, 0 when never. */
    var lastSync: Long
        get() = prefs.getLong("lastSync_${_user.value?.id}", 0L)
        set(v) = prefs.edit().putLong("lastSync_${_user.value?.id}", v).apply()

    /** Time of the last pull for the current user, 0 when never. */
    var lastPull: Long
        get() = prefs.getLong("lastPull_${_user.value?.id}", 0L)
        set(v) = prefs.edit().putLong("lastPull_${_user.value?.id}", v).apply()

    /** AI mode, "auto" by default. */
    var aiMode: String
        get() = prefs.getString("aiMode", "auto") ?: "auto"
        set(v) = prefs.edit().putString("aiMode", v).apply()

    /** The model picked on this device. Null = none picked. Kept across sign-out. */
    var activeModel: String?
        get() = prefs.getString("activeModel", null)
        set(v) = prefs.edit().putString("activeModel", v).apply()

    /** Per-device chat preference: one question at a time (true, default) or not. */
    var oneQuestionAtATime: Boolean
        get() = prefs.getBoolean("oneAtATime", true)
        set(v) = prefs.edit().putBoolean("oneAtATime", v).apply()

    fun signIn(user: SessionUser, token: String) {
        // User and token go through one editor, so both are written together.
        prefs.edit()
            .putString("user", FormsFile.json.encodeToString(SessionUser.serializer(), user))
            .putString("token", token)
            .apply()
        _user.value = user
    }

    fun updateUser(user: SessionUser) {
        prefs.edit().putString("user", FormsFile.json.encodeToString(SessionUser.serializer(), user)).apply()
        _user.value = user
    }

    fun signOut() {
        // Only user and token are removed; lang, aiMode, activeModel and the per-user
        // lastSync/lastPull keys stay.
        prefs.edit().remove("user").remove("token").apply()
        _user.value = null
    }

    private fun loadUser(): SessionUser? {
        val raw = prefs.getString("user", null) ?: return null
        // Stored JSON that fails to decode yields null, so the app starts signed out instead of
        // crashing while building Session.
        return runCatching {
            FormsFile.json.decodeFromString(SessionUser.serializer(), raw)
        }.getOrNull()
    }
}
