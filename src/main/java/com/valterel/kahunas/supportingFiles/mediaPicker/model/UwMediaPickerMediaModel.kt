package com.valterel.kahunas.supportingFiles.mediaPicker.model

/** A picked photo or video file. */
data class UwMediaPickerMediaModel(var mediaPath: String? = null)
