package com.valterel.kahunas

import android.app.Application
import com.valterel.kahunas.supportingFiles.DataManager

/** Hands the application context to the app's storage before any screen or service starts. */
class KahunasApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DataManager.shared.init(this)
    }
}
