/*
 * Declares the fields, day count and day titles that every plan subclass must supply, so code can
 * handle any plan the same way.
 */
package com.valterel.kahunas.supportingFiles.model

/** What every coach plan has. */
abstract class KIOPlan {
    abstract var uuid: String?
    abstract var title: String?
    abstract var status: String?
    abstract var created_on: String?
    abstract var updated_on: String?
    abstract var type: String?
    abstract var attachments: ArrayList<String>?
    abstract val planId: String?
    abstract val docAttached: String?

    abstract fun getNumberOfDays(): Int

    abstract fun getDayTitle(index: Int): String?
}
