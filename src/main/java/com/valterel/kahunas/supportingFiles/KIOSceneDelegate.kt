package com.valterel.kahunas.supportingFiles

import android.app.Activity
import android.content.Intent
import com.valterel.kahunas.home.HomeActivity
import com.valterel.kahunas.login.LoginActivity

/** Opens the screen that follows the given one: home when a user is signed in, else sign-in. */
class KIOSceneDelegate {

    fun setCurrentActivityFrom(activity: Activity) {
        val next = if (DataManager.shared.currentUser != null) HomeActivity::class.java else LoginActivity::class.java
        if (next == activity.javaClass) return
        activity.startActivity(Intent(activity, next))
        activity.finish()
    }

    companion object {
        val shared: KIOSceneDelegate by lazy { KIOSceneDelegate() }
    }
}
