package com.valterel.kahunas.supportingFiles.network

import com.google.gson.JsonElement

/** The backend's answer: status 1 is success; data is an array or a number. */
data class ApiResponse(
    var status: Int? = null,
    var data: JsonElement? = null,
    var settings: ArrayList<String>? = null,
    var message: String? = null
)
