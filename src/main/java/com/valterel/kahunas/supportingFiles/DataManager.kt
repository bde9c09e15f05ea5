/*
 * Stores the signed-in user and the app's other saved values as strings in the private "kahunas"
 * SharedPreferences file, through one lazily created shared instance. init has to run before any
 * value is read or written, because the context is lateinit. KahunasApplication calls init from
 * onCreate. The user is kept as Gson JSON and parsed again on every read, so each get returns a
 * new object.
 */
package com.valterel.kahunas.supportingFiles

import android.content.Context
import android.content.SharedPreferences
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunasDraft.BuildConfig
import com.google.gson.Gson

/** Keeps the signed-in user and the app's saved values in the app's SharedPreferences. */
class DataManager {

    lateinit var context: Context
    /**
     * Fetched on each use from the context; this is the reason init must come first.
     */
    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("kahunas", Context.MODE_PRIVATE)

    fun init(context: Context) {
        // Keeps the application context, so no activity is held by the singleton.
        this.context = context.applicationContext
    }

    var lastUsername: String?
        get() = getSavedString("lastUsername")
        set(value) = saveString(value, "lastUsername")

    var devModeUUID: String?
        get() = getSavedString("devModeUUID")
        set(value) = saveString(value, "devModeUUID")

    /**
     * Setting null stores null, which SharedPreferences treats as removing the key, so a later
     * read returns null.
     */
    var currentUser: KIOUser?
        get() = getSavedString("currentUser")?.let { Gson().fromJson(it, KIOUser::class.java) }
        set(value) = saveString(value?.let { Gson().toJson(it) }, "currentUser")

    fun saveString(value: String?, key: String) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply()
    }

    fun getSavedString(key: String): String? = preferences.getString(key, null)

    companion object {
        val shared: DataManager by lazy { DataManager() }

        fun isDebuggable(): Boolean = BuildConfig.DEBUG

        /** Dev mode is a saved setting ("devMode" = "true"); it is off unless it was set. */
        fun isDevMode(): Boolean = shared.getSavedString("devMode") == "true"
    }
}
