/*
 * Supplies the coach branding from bundled resources: the logo, the accent colour and a terms link
 * on the release server. The resources are read through DataManager's context, so DataManager.init
 * must have run first.
 */
package com.valterel.kahunas.supportingFiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import com.valterel.kahunas.R
import com.valterel.kahunas.supportingFiles.network.ApiClient

/** The coach's branding: logo, accent colour and terms page. */
class KIOThemeManager {

    /**
     * Always built from the Release URL, whatever server ApiClient is set to.
     */
    val appTerms: String
        get() = ApiClient.BaseUrl.Release.url + "/terms"

    /**
     * Null when the resource can't be decoded as a bitmap.
     */
    fun logoImage(): Bitmap? = BitmapFactory.decodeResource(DataManager.shared.context.resources, R.drawable.logo)

    fun accentColor(): Int? = ContextCompat.getColor(DataManager.shared.context, R.color.accentColor)

    companion object {
        val shared: KIOThemeManager by lazy { KIOThemeManager() }
    }
}
