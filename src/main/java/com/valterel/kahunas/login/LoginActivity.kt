/*
 * Signs the user in, either with email and password or, in dev mode, with a UUID, a chosen server
 * and a chosen user type. Both paths show loading and then share one callback. That callback saves
 * the returned user through DataManager and calls presenter.endLogin. Dev mode is read from
 * DataManager on each check. Its options are shown at creation only when dev mode is on.
 */
package com.valterel.kahunas.login

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.model.KIOUser
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.network.ApiHelper
import com.valterel.kahunas.supportingFiles.network.ApiResponse
import com.google.gson.Gson

/** The launcher: signs the user in. */
class LoginActivity : AppCompatActivity() {

    /**
     * Created in onCreate after the layout is set, since the presenter works with the activity's
     * views.
     */
    lateinit var presenter: LoginPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        presenter = LoginPresenter(this)
        presenter.loginButton?.setOnClickListener { login() }
        presenter.resetPasswordButton?.setOnClickListener { presenter.openForgotPassword() }
        presenter.termsButton?.setOnClickListener { presenter.openTerms() }
        // The dev options are hidden unless the saved dev mode setting is on.
        if (DataManager.isDevMode()) findViewById<View>(R.id.dev_mode_options).visibility = View.VISIBLE
    }

    private fun login() {
        if (DataManager.isDevMode()) {
            presenter.getInputDevMode { uuid ->
                ApiClient.server = when {
                    findViewById<RadioButton>(R.id.login_user_server_pre_prod).isChecked -> ApiClient.BaseUrl.PreProd
                    findViewById<RadioButton>(R.id.login_user_server_staging).isChecked -> ApiClient.BaseUrl.Staging
                    else -> ApiClient.BaseUrl.Release
                }
                val userType = when {
                    findViewById<RadioButton>(R.id.login_user_type_coach).isChecked -> "coach"
                    findViewById<RadioButton>(R.id.login_user_type_childcoach).isChecked -> "childcoach"
                    else -> "client"
                }
                // The UUID is saved before the request, whether or not the login succeeds.
                DataManager.shared.devModeUUID = uuid
                presenter.showLoading()
                // A null email means a dev login leaves the saved last username unchanged.
                ApiClient.loginDevMode(uuid, userType, loginCallback(null))
            }
        } else {
            presenter.getInput { email, password ->
                presenter.showLoading()
                ApiClient.login(email, password, loginCallback(email))
            }
        }
    }

    private fun loginCallback(email: String?) = object : ApiHelper.ApiRequestCallback {
        override fun onResponse(response: ApiResponse?) {
            presenter.hideLoading()
            // Success needs status 1 and a non-empty JSON array; only its first element is taken
            // as the user.
            val user = response?.data?.takeIf { response.status == 1 && it.isJsonArray }?.asJsonArray?.firstOrNull()
            if (user == null) {
                Extensions.showFailureMessage(this@LoginActivity, response?.message)
                return
            }
            DataManager.shared.currentUser = Gson().fromJson(user, KIOUser::class.java)
            // Only an email login updates the last username.
            email?.let { DataManager.shared.lastUsername = it }
            presenter.endLogin()
        }

        override fun onFailure(code: Int?, message: String?, response: ApiResponse?) {
            presenter.hideLoading()
            Extensions.showFailureMessage(this@LoginActivity, message)
        }
    }
}
