/*
 * Checks Encoder's clock, hex, string-to-bytes and bytes-to-number helpers, and the BrowseFilter
 * modes, on one temporary file.
 */
package com.tellavel.tools.musicalbumeditor.other

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HelpersTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun encoderHelpers() {
        // 3,725,000 ms is 1 h 2 min 5 s, and only the minutes and seconds appear.
        assertEquals("02:05", Encoder.convertToClock(3725000))
        assertEquals("1FA0", Encoder.bytesToHex(byteArrayOf(0x1F, 0xA0.toByte())))
        // With true, the bytes are a FE FF mark followed by UTF-16 big-endian.
        assertArrayEquals(byteArrayOf(0xFE.toByte(), 0xFF.toByte(), 0, 'H'.code.toByte(), 0, 'i'.code.toByte()), Encoder.stringToBytes("Hi", true))
        assertArrayEquals("Hi".toByteArray(), Encoder.stringToBytes("Hi", false))
        assertEquals(listOf(false, true), listOf(Encoder.isUnicode("plain"), Encoder.isUnicode("Ünï")))
        // The bytes are read big-endian and unsigned: 255·2^24 + 0·2^16 + 1·256 + 2.
        assertEquals(258L + 0xFFL * 256 * 256 * 256, Encoder.bytesToLong(0xFF.toByte(), 0, 1, 2))
    }

    @Test fun browseFilterModes() {
        val song = tmp.newFile("My Song.mp3")
        assertEquals(listOf(true, false, true, false, true), listOf(
            BrowseFilter(0, "MY").accept(song), BrowseFilter(0, "song").accept(song),
            BrowseFilter(1, "SONG").accept(song), BrowseFilter(1, "x").accept(song), BrowseFilter(5, "x").accept(song)))
    }
}
