/*
 * Saves tags with TagCreatorTask into temporary MP3 files and compares the bytes written with a
 * tag built by Songs. AsyncTask work runs inline through the overridden executor. Idling the main
 * looper then delivers the result to the parent, whose reportDone records it in saved.
 */
package com.tellavel.tools.musicalbumeditor.task

import android.content.Context
import com.tellavel.tools.musicalbumeditor.Songs
import com.tellavel.tools.musicalbumeditor.other.TagData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TagCreatorTaskTest {
    @get:Rule val tmp = TemporaryFolder()
    private var saved: Boolean? = null
    private val parent = object : TagCreatorParent {
        override fun getContext(): Context = RuntimeEnvironment.getApplication()
        override fun reportDone(result: Boolean, filename: String?) { saved = result }
    }

    @Before fun directExecutor() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    private fun save(file: File, data: TagData) {
        TagCreatorTask(parent, data, false).execute(file.path)
        ShadowLooper.idleMainLooper()
        assertEquals(true, saved)
    }

    private fun data() = TagData().apply {
        title = "Hi"; artist = "Ünï"; album = "Al"; year = "2020"; genre = "Pop"
        otherTags = Songs.COMM; otherTagsLen = Songs.COMM.size
    }

    /** Title, artist (UTF-16 as it is not ASCII), album, year, genre, then the copied frames. */
    private val expectedTag = Songs.tag(Songs.text("TIT2", "Hi"), Songs.text("TPE1", "Ünï", true), Songs.text("TALB", "Al"),
        Songs.text("TYER", "2020"), Songs.text("TCON", "Pop"), Songs.COMM).let { it.copyOf(it.size - 20) }.also {
            // Cuts the last 20 bytes from what Songs.tag builds and writes the remaining length
            // after the 10-byte header into the lowest size byte. That holds only while the frames
            // stay under 128 bytes, as each syncsafe size byte carries seven bits.
            it[9] = (it.size - 10).toByte() }

    @Test fun fileWithoutTagGetsOneInFrontOfAllItsAudio() {
        val file = File(tmp.root, "bare.mp3").apply { writeBytes(Songs.AUDIO) }
        save(file, data())
        assertArrayEquals(expectedTag + Songs.AUDIO, file.readBytes())
    }

    @Test fun oldTagIsReplacedAndAudioKeptByteForByte() {
        val file = File(tmp.root, "old.mp3")
        // The old tag, picture included, is dropped whole, since the new data carries no art.
        file.writeBytes(Songs.tag(Songs.text("TIT2", "Old"), Songs.apic(android.graphics.Color.RED)) + Songs.AUDIO)
        save(file, data())
        assertArrayEquals(expectedTag + Songs.AUDIO, file.readBytes())
    }

    @Test fun pictureGoesLastAsJpegAfterTheApicPrefix() {
        val file = File(tmp.root, "art.mp3").apply { writeBytes(Songs.AUDIO) }
        val bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        save(file, data().apply { art = bitmap })
        val bytes = file.readBytes()
        val apic = expectedTag.size
        assertEquals("APIC", String(bytes, apic, 4))
        // After the 10-byte frame header come text encoding 0 and the MIME type. The MIME
        // terminator, the picture type byte and the empty description's terminator then put the
        // JPEG start FF D8 at offset 23.
        assertEquals(0, bytes[apic + 10].toInt())
        assertEquals("image/jpg", String(bytes, apic + 11, 9))
        assertEquals(listOf(0xFF, 0xD8), listOf(bytes[apic + 23].toInt() and 0xFF, bytes[apic + 24].toInt() and 0xFF))
        // A syncsafe size, seven bits per byte: for example 0, 0, 2, 44 gives 2·128 + 44 = 300.
        val size = (bytes[6].toInt() shl 21) or (bytes[7].toInt() shl 14) or (bytes[8].toInt() shl 7) or bytes[9].toInt()
        // The size covers everything between the header and the audio, so no padding follows the
        // picture.
        assertEquals(bytes.size - 10 - Songs.AUDIO.size, size)
        assertArrayEquals(Songs.AUDIO, bytes.copyOfRange(size + 10, bytes.size))
    }
}
