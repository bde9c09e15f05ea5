/*
 * Shows a dialog with a NumberPicker from min to max, each value labelled with a plurals string.
 * It reports the chosen value to the listener only when OK is tapped; cancel reports nothing. The
 * picker's range and start value are corrected so that bad arguments still give a usable dialog.
 */
package com.valterel.kahunas.supportingFiles

import android.content.Context
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog

/** A dialog that picks a number from min to max, each labelled with the given plurals. */
class NumberPickerDialog(
    private val context: Context,
    private val min: Int,
    private val max: Int,
    private val selectedValue: Int?,
    private val formatterResId: Int,
    private val listener: NumberPickerValueListener
) {

    interface NumberPickerValueListener {
        fun onValueSelected(value: Int)
    }

    fun show(): AlertDialog {
        val picker = NumberPicker(context)
        picker.minValue = min
        // A max below min collapses the range to min alone.
        picker.maxValue = maxOf(min, max)
        // Each number picks the plural form and also fills the format argument, so the labels line
        // up one-to-one with the values.
        picker.displayedValues = (picker.minValue..picker.maxValue)
            .map { context.resources.getQuantityString(formatterResId, it, it) }.toTypedArray()
        // Starts at min when no value is given, and clamps out-of-range values: with a range of 1
        // to 10, 15 starts at 10.
        picker.value = (selectedValue ?: min).coerceIn(picker.minValue, picker.maxValue)
        return AlertDialog.Builder(context)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onValueSelected(picker.value) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
