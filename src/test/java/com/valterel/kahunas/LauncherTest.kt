/*
 * Checks that the launcher entry opens the themed login screen. Also checks that an attachment's
 * type and its size in megabytes come from the files it is built from.
 */
package com.valterel.kahunas

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import com.valterel.kahunas.login.LoginActivity
import com.valterel.kahunas.supportingFiles.mediaPicker.model.UwMediaPickerMediaModel
import com.valterel.kahunas.supportingFiles.model.KIOAttachment
import com.valterel.kahunas.supportingFiles.model.KIOFileType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LauncherTest : AppTest() {

    @get:Rule
    val folder = TemporaryFolder()

    /** Also the README's start command: opens the app from its launcher activity. */
    @Test
    fun launcherOpensThemedLoginScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The manifest's launch intent must name LoginActivity as its component.
        assertEquals(LoginActivity::class.java.name, launch.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        val accent = ContextCompat.getColor(context, R.color.accentColor)
        // The logo must have decoded to a bitmap, and the terms button and checkbox must both use
        // the accent color.
        assertNotNull((login.findViewById<ImageView>(R.id.logo_image_view).drawable as BitmapDrawable).bitmap)
        assertEquals(accent, login.findViewById<android.widget.TextView>(R.id.terms_button).currentTextColor)
        assertEquals(accent, login.findViewById<android.widget.CheckBox>(R.id.terms_checkbox).buttonTintList?.defaultColor)
        assertEquals(R.style.AppTheme, context.applicationInfo.theme)
        assertNotNull(login.findViewById(R.id.email_text_field))
        println("Started ${login.javaClass.simpleName}: ${login.title}")
    }

    @Test
    fun attachmentTypeAndSizeComeFromItsFiles() {
        // 1,572,864 bytes is 1.5 MB of 1,048,576 bytes and is expected as 2, while 400,000 bytes
        // is expected as 0. Together these expect the size rounded to the nearest whole megabyte.
        val video = folder.newFile("clip.MP4").apply { writeBytes(ByteArray(1_572_864)) }
        val photo = folder.newFile("photo.jpg").apply { writeBytes(ByteArray(400_000)) }
        val document = folder.newFile("plan.pdf").apply { writeBytes(ByteArray(3 * 1_048_576)) }

        // The upper-case extension must still be read as a video.
        val media = KIOAttachment(miMedia = UwMediaPickerMediaModel(video.path))
        assertEquals(KIOFileType.Video, media.getFileType())
        assertEquals(2, media.getSizeMB())
        assertEquals(KIOFileType.Image, KIOAttachment(UwMediaPickerMediaModel(photo.path)).getFileType())
        assertEquals(0, KIOAttachment(UwMediaPickerMediaModel(photo.path)).getSizeMB())
        // A path with no file behind it is expected to give a size of 0.
        assertEquals(0, KIOAttachment(UwMediaPickerMediaModel(File(folder.root, "gone.png").path)).getSizeMB())

        // With both a video and a document, the expected size is the document's 3 MB, not the 5 MB
        // sum of both.
        val both = KIOAttachment(UwMediaPickerMediaModel(video.path), DocumentFile.fromFile(document))
        assertEquals(3, both.getSizeMB())
        // A document alone, and a media model with no path, are both expected as Document.
        assertEquals(KIOFileType.Document, KIOAttachment(document = DocumentFile.fromFile(document)).getFileType())
        assertEquals(KIOFileType.Document, KIOAttachment(UwMediaPickerMediaModel(null)).getFileType())
    }
}
