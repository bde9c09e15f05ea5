/*
 * The three kinds that getFileType reports for an attachment.
 */
package com.valterel.kahunas.supportingFiles.model

enum class KIOFileType {
    Image,
    Video,
    Document
}
