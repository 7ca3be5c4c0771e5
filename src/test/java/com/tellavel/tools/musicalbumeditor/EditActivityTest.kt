package com.tellavel.tools.musicalbumeditor

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var files: List<File>

    @Before fun setUp() {
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        files = Songs.library(tmp.root)
    }

    private fun open(file: File?) = Robolectric.buildActivity(EditActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), EditActivity::class.java).apply {
            if (file != null) putExtra("PATH", file.path)
            putExtra("SCROLL_INDEX", 4); putExtra("SCROLL_TOP", -12)
        }).setup().get()

    private fun EditActivity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun EditActivity.pixel(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test fun openSongFillsFieldsAndArt() {
        val a = open(files[0])
        assertEquals("Song One", a.text(R.id.textTitle))
        assertEquals("Ärtist Ünicode", a.text(R.id.textArtist))
        assertEquals("Shared", a.text(R.id.textAlbum))
        assertEquals("1999", a.text(R.id.textYear))
        assertEquals(2, a.mViewModel.numOfSong)
        println("tag " + a.mViewModel.tagData?.title + " art " + a.mViewModel.tagData?.art + " other " + a.mViewModel.tagData?.otherTagsLen)
        println("songArt " + Integer.toHexString(a.pixel(R.id.songArt)) + " albumArt " + Integer.toHexString(a.pixel(R.id.albumArt)))
    }
}
