package com.valterel.kahunas.supportingFiles.model

import androidx.documentfile.provider.DocumentFile
import com.valterel.kahunas.supportingFiles.Extensions.getFileType
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaModel
import java.io.File
import kotlin.math.roundToInt

/**
 * Represents an attachment, backed either by a picked media item or by a document.
 *
 * @property miMedia The [UwMediaPickerMediaModel] object representing the attachment, or `null` if there is none.
 * @property document The [DocumentFile] object representing the attachment, or `null` if there is none.
 * @property showDeleteBtn Whether to show the delete button for the attachment.
 * @property isCompressing Whether the attachment is currently being compressed.
 * @property isDoneCompressing Whether the attachment has completed compression.
 * @property compressionProgress The progress of the compression.
 */
data class KIOAttachment(
    var miMedia: UwMediaPickerMediaModel? = null,
    var document: DocumentFile? = null,
    var showDeleteBtn: Boolean = false,
    var isCompressing: Boolean = false,
    var isDoneCompressing: Boolean = false,
    var compressionProgress: Float = 0f
) {
    /**
     * Gets the type of the attachment, derived from the media path, or [KIOFileType.Document] if there is no media path.
     *
     * @return The [KIOFileType] of the attachment.
     */
    fun getFileType(): KIOFileType {
        // With no media or no media path, the attachment is treated as a document.
        miMedia?.mediaPath?.let { return it.getFileType() }
        return KIOFileType.Document
    }

    /**
     * Gets the size of the attachment in megabytes, rounded to the nearest integer.
     * The document's size takes precedence over the media file's size.
     *
     * @return The size of the attachment in megabytes.
     */
    fun getSizeMB(): Int {
        var size = 0L

        miMedia?.mediaPath?.let {
            try {
                // A missing file gives 0 rather than throwing. A failure here is only logged, and
                // the size stays 0.
                size = File(it).length()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This runs after the media lookup, so a document's length replaces any media size when
        // both are set.
        document?.let {
            size = it.length()
        }

        val sizeInMb = 1024.0 * 1024.0
        // Sizes under half a megabyte report 0. For example, 1,572,864 bytes / 1,048,576 = 1.5,
        // which rounds to 2.
        return (size / sizeInMb).roundToInt()
    }
}
