/*
 * Builds test fixtures byte by byte: ID3v2.3 frames and tags, JPEG pictures, and media store rows.
 * library() combines them into three MP3 files and an album cover row. The tests call library()
 * from setUp on a fresh temporary folder, so each test sees the same files and rows.
 */
package com.tellavel.tools.musicalbumeditor

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.File

/** Makes the MP3 files of a test and their media store rows. */
object Songs {
    /** An MPEG frame header and bytes that are not all zeros, as audio after the tag. */
    val AUDIO = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64) + ByteArray(600) { (it * 7 + 3).toByte() }

    /**
     * Frame layout: a 4-byte id, the body size as four big-endian bytes, and two zero flag bytes.
     * For example, a 300-byte body gives the size bytes 0, 0, 1, 44.
     */
    fun frame(id: String, body: ByteArray): ByteArray {
        val n = body.size
        return id.toByteArray() + byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte(), 0, 0) + body
    }

    /**
     * Encoding byte 0 is followed by Kotlin's default UTF-8 bytes. Encoding byte 1 is followed by
     * UTF-16 bytes, which Java starts with a byte-order mark.
     */
    fun text(id: String, value: String, unicode: Boolean = false): ByteArray =
        frame(id, if (unicode) byteArrayOf(1) + value.toByteArray(Charsets.UTF_16) else byteArrayOf(0) + value.toByteArray())

    /**
     * Encoding 0, language "eng", an empty description ended by 0, then the comment text.
     */
    val COMM = frame("COMM", byteArrayOf(0) + "eng".toByteArray() + byteArrayOf(0) + "a comment".toByteArray())

    /**
     * A single-color square picture, compressed at quality 90.
     */
    fun jpeg(color: Int, size: Int = 16): ByteArray {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /**
     * Encoding 0, the MIME type ended by 0, picture type 3, an empty description ended by 0, then
     * the JPEG.
     */
    fun apic(color: Int) = frame("APIC", byteArrayOf(0) + "image/jpeg".toByteArray() + byteArrayOf(0, 3, 0) + jpeg(color))

    /** An ID3v2.3 tag: header, synchsafe size, the frames and some zero padding. */
    fun tag(vararg frames: ByteArray, padding: Int = 20): ByteArray {
        // The size counts the frames plus the padding, stored seven bits per byte. For example,
        // 300 gives 0, 0, 2, 44.
        val body = frames.fold(ByteArray(0)) { all, f -> all + f } + ByteArray(padding)
        val n = body.size
        return byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0,
            (n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte()) + body
    }

    /** Lets background work (filters, image loads) finish and the main looper run its results. */
    fun waitUntil(done: () -> Boolean) {
        // Up to 300 rounds of 10 ms each, about three seconds, before failing.
        for (i in 0 until 300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun addRow(path: String, title: String?, artist: String, album: String, year: String = "",
               mime: String = "audio/mpeg", flag: String? = null): Uri {
        val values = ContentValues()
        values.put("_data", path); values.put("title", title); values.put("artist", artist)
        values.put("album", album); values.put("year", year); values.put("mime_type", mime)
        // A given flag column is set to 1.
        if (flag != null) values.put(flag, 1)
        // `!!` fails the test if the insert gave no URI.
        return RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
    }

    /** one.mp3 and two.mp3 share the album "Shared" (one's cover in the media store), bare.mp3 has no tag. */
    fun library(dir: File): List<File> {
        val one = File(dir, "one.mp3")
        one.writeBytes(tag(text("TIT2", "Song One"), text("TPE1", "Ärtist Ünicode", true), text("TALB", "Shared"),
            text("TYER", "1999"), text("TCON", "Rock"), COMM, apic(Color.RED)) + AUDIO)
        val two = File(dir, "two.mp3")
        two.writeBytes(tag(text("TIT2", "Song Two"), text("TALB", "Shared")) + AUDIO)
        val bare = File(dir, "bare.mp3")
        bare.writeBytes(AUDIO)
        // two.mp3 gets an empty media store title, and bare.mp3 gets the album "Other", the only
        // album without a cover row.
        addRow(one.path, "Song One", "Ärtist Ünicode", "Shared", "1999")
        addRow(two.path, "", "Someone", "Shared")
        addRow(bare.path, "Bare", "Nobody", "Other", "2001")
        val cover = File(dir, "cover.jpg")
        cover.writeBytes(jpeg(Color.BLUE))
        val values = ContentValues()
        // The tests read albumart row 1 as the cover of "Shared" (blue).
        values.put("album_id", 1); values.put("_data", cover.path)
        RuntimeEnvironment.getApplication().contentResolver.insert(Uri.parse("content://media/external/audio/albumart"), values)
        return listOf(one, two, bare)
    }
}
