/*
 * Small helpers used across the app: cursor colour, file type by extension, finding the activity
 * or navigation controller behind a context, limiting decimal places in an edit text, number
 * formatting, and alert dialogs. All of them are stateless.
 */
package com.valterel.kahunas.supportingFiles

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.valterel.kahunas.supportingFiles.model.KIOFileType

/** Gives the edit text's cursor the given colour. */
fun EditText.setCursorColor(context: Context, color: Int) {
    // Below Android 10 the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        textCursorDrawable = GradientDrawable().apply {
            setColor(color)
            // The width is 2 dp converted to pixels, for example 6 px at a density of 3; a height
            // of 0 leaves the height to the view.
            setSize((2 * context.resources.displayMetrics.density).toInt(), 0)
        }
    }
}

object Extensions {

    /** The kind of file a path names, by its extension. */
    fun String.getFileType(): KIOFileType = when (substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp" -> KIOFileType.Image
        "mp4", "mov", "m4v", "3gp", "mkv", "webm", "avi" -> KIOFileType.Video
        else -> KIOFileType.Document
    }

    /** The activity behind a context, unwrapping context wrappers. */
    fun getActivity(context: Context): Activity? {
        var current: Context? = context
        // Walks down baseContext links until it finds an activity. A context that is no wrapper,
        // such as the end of the chain, gives null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    /** The navigation controller of the activity's navigation host. */
    fun topNavController(activity: Activity): NavController? =
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.firstOrNull { it is NavHostFragment }?.let { (it as NavHostFragment).navController }

    /**
     * The bundle defaults to null, so a caller can pass a destination alone.
     */
    fun NavController.navigateTo(resId: Int, bundle: Bundle? = null) {
        navigate(resId, bundle)
    }

    /** Lets the edit text take at most the given number of decimal places. */
    fun addDecimalLimiter(editText: EditText, decimals: Int) {
        // Adds this filter after any filters already set rather than replacing them.
        editText.filters = editText.filters + InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            val dot = result.indexOf('.')
            // The edit is judged on the text it would produce, which can be longer than the new
            // characters alone. With 2 decimals, typing 5 after "12.34" would give "12.345", so ""
            // rejects it; null accepts the edit unchanged.
            if (dot >= 0 && result.length - dot - 1 > decimals) "" else null
        }
    }

    fun String.floatOrNull(): Float? = trim().toFloatOrNull()

    /** A number without a trailing ".0": 165f gives "165", 12.5f gives "12.5". */
    fun toShortString(value: Number?): String {
        val number = value?.toFloat() ?: return ""
        return if (number % 1 == 0f) number.toLong().toString() else number.toString()
    }

    fun showAlert(
        activity: Activity,
        title: String?,
        message: String?,
        positiveButtonLabel: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeButtonLabel: String? = null,
        negativeListener: DialogInterface.OnClickListener? = null,
        neutralButtonLabel: String? = null,
        neutralListener: DialogInterface.OnClickListener? = null
    ) {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        // Only buttons given a label are added; a listener without a label is ignored.
        positiveButtonLabel?.let { builder.setPositiveButton(it, positiveListener) }
        negativeButtonLabel?.let { builder.setNegativeButton(it, negativeListener) }
        neutralButtonLabel?.let { builder.setNeutralButton(it, neutralListener) }
        builder.show()
    }

    fun showFailureMessage(activity: Activity, message: String?) {
        // Shows an "Error" alert with one OK button, using "Something went wrong" when no message
        // is given.
        showAlert(activity, "Error", message ?: "Something went wrong", "OK", null)
    }
}
