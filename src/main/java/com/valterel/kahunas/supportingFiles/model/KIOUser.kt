package com.valterel.kahunas.supportingFiles.model

/** The signed-in user, as the sign-in call returns it. */
data class KIOUser(
    var uuid: String? = null,
    var email: String? = null,
    var name: String? = null,
    var user_type: String? = null,
    var token: String? = null
) {
    val isClient: Boolean
        get() = user_type == "client"
}
