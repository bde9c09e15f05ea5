/*
 * Builds each backend request. Every call posts a body to baseUrl plus "/api/" and the path
 * through ApiHelper.post, adding the signed-in user's token when there is one. baseUrl is read
 * afresh on each call, so setting the system property or changing server affects the next request;
 * the tests use this to reach their stub. Food create and edit share one body builder, and edit
 * adds the food id.
 */
package com.valterel.kahunas.supportingFiles.network

import com.valterel.kahunas.supportingFiles.DataManager
import com.valterel.kahunas.supportingFiles.model.KIONutritionLogDay

/** The backend's calls. The system property "kahunas.api.url", when set, replaces the chosen server. */
object ApiClient {

    enum class BaseUrl(val url: String) {
        Release("https://api.valterel.example"),
        PreProd("https://preprod-api.valterel.example"),
        Staging("https://staging-api.valterel.example")
    }

    var server: BaseUrl = BaseUrl.Release

    /**
     * This is a getter, not a stored value, so the system property is checked again on every
     * request.
     */
    val baseUrl: String
        get() = System.getProperty("kahunas.api.url") ?: server.url

    private fun call(path: String, body: Any, callback: ApiHelper.ApiRequestCallback) {
        // The token is read from DataManager at call time. When nobody is signed in it is null,
        // and ApiHelper then sends no Authorization header, as for login.
        ApiHelper.post("$baseUrl/api/$path", body, DataManager.shared.currentUser?.token, callback)
    }

    fun login(email: String, password: String, callback: ApiHelper.ApiRequestCallback) =
        call("login", mapOf("email" to email, "password" to password), callback)

    /**
     * Uses the same login path, but sends a uuid and a user type in place of an email and
     * password.
     */
    fun loginDevMode(uuid: String, userType: String, callback: ApiHelper.ApiRequestCallback) =
        call("login", mapOf("uuid" to uuid, "user_type" to userType), callback)

    fun getDietPlans(callback: ApiHelper.ApiRequestCallback) = call("dietplan/list", emptyMap<String, String>(), callback)

    fun getDietPlanView(planId: String, callback: ApiHelper.ApiRequestCallback) =
        call("dietplan/view", mapOf("plan_id" to planId), callback)

    fun viewNutrition(date: String, callback: ApiHelper.ApiRequestCallback) =
        call("nutrition/view", mapOf("date" to date), callback)

    /**
     * The whole log day is the body, turned into JSON by Gson inside ApiHelper.post.
     */
    fun logNutrition(day: KIONutritionLogDay, callback: ApiHelper.ApiRequestCallback) = call("nutrition/log", day, callback)

    fun searchFood(query: String, callback: ApiHelper.ApiRequestCallback) =
        call("food/search", mapOf("query" to query), callback)

    fun flagFood(foodId: String?, callback: ApiHelper.ApiRequestCallback) =
        call("food/flag", mapOf("food_id" to foodId), callback)

    fun deleteFood(foodId: String?, callback: ApiHelper.ApiRequestCallback) =
        call("food/delete", mapOf("food_id" to foodId), callback)

    fun createFood(
        name: String, calories: String?, protein: String?, carbohydrate: String?, fat: String?, weight: String?,
        serving_description: String?, number_of_units: String?, barCode: String, callback: ApiHelper.ApiRequestCallback
    ) = call("food/create", foodBody(name, calories, protein, carbohydrate, fat, weight, serving_description, number_of_units, barCode), callback)

    /**
     * Adds food_id to the shared body; adding a pair to a Map yields a new map.
     */
    fun editFood(
        foodId: String, name: String, calories: String?, protein: String?, carbohydrate: String?, fat: String?,
        weight: String?, serving_description: String?, number_of_units: String?, barCode: String,
        callback: ApiHelper.ApiRequestCallback
    ) = call("food/edit", foodBody(name, calories, protein, carbohydrate, fat, weight, serving_description, number_of_units, barCode) +
            ("food_id" to foodId), callback)

    /**
     * Maps the form fields to the keys that create and edit share. barCode goes out under the key
     * "barcode".
     */
    private fun foodBody(
        name: String, calories: String?, protein: String?, carbohydrate: String?, fat: String?, weight: String?,
        serving_description: String?, number_of_units: String?, barCode: String
    ) = mapOf(
        "name" to name, "calories" to calories, "protein" to protein, "carbohydrate" to carbohydrate, "fat" to fat,
        "weight" to weight, "serving_description" to serving_description, "number_of_units" to number_of_units,
        "barcode" to barCode
    )
}
