package com.valterel.kahunas.login

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.Extensions
import com.valterel.kahunas.supportingFiles.KIOSceneDelegate
import com.valterel.kahunas.supportingFiles.KIOThemeManager
import com.valterel.kahunas.supportingFiles.network.ApiClient
import com.valterel.kahunas.supportingFiles.setCursorColor
import com.google.android.material.button.MaterialButton

/** Responsible for communicating changes in the screen */
class LoginPresenter(private val controller: LoginActivity) {

    var logoImageView: ImageView? = null
    var emailEditText: EditText? = null
    var passwordEditText: EditText? = null
    var resetPasswordButton: TextView? = null
    private var termsCheckBox: CheckBox? = null
    var termsButton: TextView? = null
    var loginButton: MaterialButton? = null
    var fingerprintButton: ImageButton? = null
    var progressBar: ProgressBar? = null

    /**
     * initUI must run first, since setTheme tints the views it binds.
     */
    init {
        //init UI
        initUI()
        //set theme
        setTheme()
    }

    private fun initUI() {
        //binding view
        logoImageView = controller.findViewById(R.id.logo_image_view)
        emailEditText = controller.findViewById(R.id.email_text_field)
        passwordEditText = controller.findViewById(R.id.password_edit_text)
        fingerprintButton = controller.findViewById(R.id.fingerprint_button)
        resetPasswordButton = controller.findViewById(R.id.reset_password_button)
        loginButton = controller.findViewById(R.id.login_button)
        termsCheckBox = controller.findViewById<AppCompatCheckBox>(R.id.terms_checkbox)
        termsButton = controller.findViewById(R.id.terms_button)
        progressBar = controller.findViewById(R.id.progress_view)

        // A remembered username prefills the email and pre-ticks the terms box.
        val username = DataManager.shared.lastUsername
        if (username != null) {
            //autofill email
            emailEditText?.setText(username)
            //check the terms box
            termsCheckBox?.isChecked = true
        }

        // In debuggable builds this overwrites the remembered username. The last assignment of
        // each field is what shows.
        if (DataManager.isDebuggable()) {
            //prefill test credentials
            emailEditText?.setText("tester.one@mail.example")
            passwordEditText?.setText("PASSWORD_PLACEHOLDER")
            emailEditText?.setText("tester.two@mail.example")
            passwordEditText?.setText("PASSWORD_PLACEHOLDER")
            //check the terms box
            termsCheckBox?.isChecked = true
        }

        // Dev-mode steps run after the debug prefill, so devModeUUID, when set, replaces whatever
        // email was filled above.
        if (DataManager.isDevMode()) {
            try {
                //show the version info
                val packageInfo = controller.packageManager?.getPackageInfo(controller.packageName, 0)
                controller.findViewById<TextView>(R.id.version_text_view)?.text = "v" + (packageInfo?.versionName ?: "_")
                controller.findViewById<TextView>(R.id.version_text_view)?.visibility = View.VISIBLE
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            //UUID for dev mode
            DataManager.shared.devModeUUID?.let { emailEditText?.setText(it) }
        }
    }

    fun setTheme() {
        //set logo image
        logoImageView?.setImageBitmap(KIOThemeManager.shared.logoImage())

        //set custom theme colour
        KIOThemeManager.shared.accentColor()?.let {
            //set cursor color
            emailEditText?.setCursorColor(controller.applicationContext, it)
            passwordEditText?.setCursorColor(controller.applicationContext, it)
            //set reset password button text color
            resetPasswordButton?.setTextColor(it)
            //set terms button text color
            termsButton?.setTextColor(it)
            //set login button color
            loginButton?.setBackgroundColor(it)
            //set checkbox color
            termsCheckBox?.buttonTintList = ColorStateList.valueOf(it)

            // Dev Mode Radio Buttons
            if (DataManager.isDevMode()) {
                // These lookups are not null-checked, so in dev mode the layout must contain all
                // six radio buttons or assignment throws.
                controller.findViewById<RadioButton>(R.id.login_user_type_client).buttonTintList = ColorStateList.valueOf(it)
                controller.findViewById<RadioButton>(R.id.login_user_type_coach).buttonTintList = ColorStateList.valueOf(it)
                controller.findViewById<RadioButton>(R.id.login_user_type_childcoach).buttonTintList = ColorStateList.valueOf(it)
                controller.findViewById<RadioButton>(R.id.login_user_server_prod).buttonTintList = ColorStateList.valueOf(it)
                controller.findViewById<RadioButton>(R.id.login_user_server_pre_prod).buttonTintList = ColorStateList.valueOf(it)
                controller.findViewById<RadioButton>(R.id.login_user_server_staging).buttonTintList = ColorStateList.valueOf(it)
            }
        }
    }

    //open forgot password
    fun openForgotPassword() {
        // Always uses the Release base URL, whichever server is selected in dev mode. Throws
        // ActivityNotFoundException if no app handles ACTION_VIEW.
        controller.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(ApiClient.BaseUrl.Release.url + "/forgotpassword")
            )
        )
    }

    //open terms policy
    fun openTerms() {
        // Throws if appTerms is null or no app can view the URI.
        controller.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(KIOThemeManager.shared.appTerms)
            )
        )
    }

    //get the required inputs
    fun getInput(callback: ((String, String) -> Unit)) {
        //if email is empty
        if (emailEditText?.text.isNullOrEmpty()) {
            //set error message
            emailEditText?.error = controller.getString(R.string.field_is_required)
            //validation fail, nothing to do.
            return
        }
        //if password is empty
        if (passwordEditText?.text.isNullOrEmpty()) {
            //set error message
            passwordEditText?.error = controller.getString(R.string.field_is_required)
            //validation fail, nothing to do.
            return
        }

        //if terms not checked
        if (termsCheckBox?.isChecked == false) {
            //show error message
            Extensions.showFailureMessage(controller, "Please indicate that you have read and agree to the terms of End-User License Agreement")
            //validation fail, nothing to do.
            return
        }

        //validation success, fire off callback
        callback.let {
            // Reached only when both fields are non-empty, so toString never yields "null". Values
            // are passed untrimmed. A missing terms checkbox compares null to false and does not
            // block login.
            it(emailEditText?.text.toString(), passwordEditText?.text.toString())
        }
    }

    //get the required inputs
    fun getInputDevMode(callback: ((String) -> Unit)) {
        //if email is empty
        if (emailEditText?.text.isNullOrEmpty()) {
            //set error message
            emailEditText?.error = controller.getString(R.string.field_is_required)
            //validation fail, nothing to do.
            return
        }

        //validation success, fire off callback
        callback.let {
            // Dev mode needs only the email field. It carries the devModeUUID when one was
            // prefilled.
            it(emailEditText?.text.toString())
        }
    }

    fun showLoading() {
        //show spinner
        showLoading(true)
    }

    fun hideLoading() {
        //hide spinner
        showLoading(false)
    }

    private fun showLoading(show: Boolean) {
        // Disabling the button while loading prevents a second login request being fired before
        // the first returns.
        loginButton?.isEnabled = !show
        progressBar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Hands navigation to KIOSceneDelegate, which picks the next activity from this one.
     */
    fun endLogin() {
        //set delegate to chosen activity path
        KIOSceneDelegate.shared.setCurrentActivityFrom(controller)
    }

}
