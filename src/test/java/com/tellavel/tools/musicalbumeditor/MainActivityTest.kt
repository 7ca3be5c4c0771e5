/*
 * Runs MainActivity under Robolectric over the songs that Songs.library puts in a temporary folder
 * and the media store. start() builds the activity, and firstTexts binds every row of the current
 * adapter, including rows off screen. tap clicks an attached row; menu and filterDialog drive the
 * toolbar menu and its dialog. editAndComeBack runs a real EditActivity on the exact intent
 * MainActivity started, then hands its result back, which covers undo and scroll restoring.
 * Filtering and Glide image loads finish off the main thread, so the tests poll them with
 * Songs.waitUntil.
 */
package com.tellavel.tools.musicalbumeditor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.graphics.Color
import android.graphics.Bitmap
import android.graphics.Canvas
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var files: List<File>
    private lateinit var main: MainActivity

    @Before fun setUp() {
        // Each AsyncTask runs inline on submit.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        files = Songs.library(tmp.root)
    }

    /**
     * setup() runs the activity through resume, so onCreate has already built the song adapter.
     */
    private fun start() { main = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val list get() = main.findViewById<RecyclerView>(R.id.list)!!
    private fun settle() = ShadowLooper.idleMainLooper()
    /**
     * Each position is bound into a freshly created holder, not read from on-screen children, so
     * rows outside the visible area are included. The first TextView found depth-first stands for
     * the row.
     */
    private fun firstTexts() = (0 until list.adapter!!.itemCount).map { position ->
        val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(position))
        @Suppress("UNCHECKED_CAST") (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
        texts(holder.itemView).first()
    }
    private fun texts(v: android.view.View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun tap(position: Int) {
        // A layout pass must attach the holders first; for an unattached row
        // findViewHolderForAdapterPosition returns null, and `!!` fails.
        settle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }
    private fun menu(id: Int) { shadowOf(main).clickMenuItem(id); settle() }
    /**
     * The text change runs the adapter's filter off the main thread, so the row count is polled.
     */
    private fun type(text: String, rows: Int) {
        main.findViewById<EditText>(R.id.search)!!.setText(text)
        Songs.waitUntil { list.adapter!!.itemCount == rows }
    }
    private fun editorOpened(): Intent = shadowOf(main).nextStartedActivityForResult.intent

    @Test fun songListOpensTheEditorAndFiltersByTyping() {
        start()
        // Rows sorted by title: two.mp3's empty media store title comes first, so one.mp3 is at
        // position 2.
        assertEquals(listOf("", "Bare", "Song One"), firstTexts())
        tap(2)
        val intent = editorOpened()
        assertEquals(EditActivity::class.java.name, intent.component!!.className)
        assertEquals(files[0].path, intent.getStringExtra("PATH"))
        // The list is unscrolled, so the first visible row is 0.
        assertEquals(0, intent.getIntExtra("SCROLL_INDEX", -1))
        // Only bare.mp3's row, whose artist is "Nobody", is expected to remain.
        type("nobody", 1)
        assertEquals(listOf("Bare"), firstTexts())
    }

    /** Opens the editor from the song list, saves a new title and comes back with its result. */
    private fun editAndComeBack(position: Int): Intent {
        tap(position)
        val opened = editorOpened()
        val editor = Robolectric.buildActivity(EditActivity::class.java, opened).setup().get()
        editor.findViewById<EditText>(R.id.textTitle)!!.setText("Edited")
        editor.findViewById<android.view.View>(R.id.save)!!.performClick()
        ShadowLooper.idleMainLooper()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val result = shadowOf(editor).resultIntent
        // Reusing the started intent gives the result the same request code, which
        // onActivityResult checks.
        shadowOf(main).receiveResult(opened, shadowOf(editor).resultCode, result)
        settle()
        return result
    }

    @Test fun undoRowRestoresTheLastEditedFile() {
        val original = files[0].readBytes()
        start()
        editAndComeBack(2)
        // After the edit, the undo row is inserted at position 0.
        assertEquals(listOf(main.getString(R.string.undo_last), "", "Bare", "Song One"), firstTexts())
        // Tapping the undo row copies backup.dat back and removes the row.
        tap(0)
        assertArrayEquals(original, files[0].readBytes())
        assertEquals(listOf("", "Bare", "Song One"), firstTexts())
    }

    @Test fun backFromTheEditorReloadsAndScrollsBack() {
        // Adds 31 more rows, so the list can scroll far enough for the first visible row to be
        // above 0.
        for (i in 10..40) Songs.addRow(File(tmp.root, "s$i.mp3").path, "Song $i", "Many", "Many")
        start()
        list.scrollToPosition(20)
        settle()
        val first = (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        // Opens the row after the first visible one. The result carries the first visible index,
        // and after the reload the list lands on that same row.
        val result = editAndComeBack(first + 1)
        assertEquals(first, result.getIntExtra("SCROLL_INDEX", -1))
        assertTrue(first > 0)
        assertEquals(first, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test fun editorUpButtonReturnsWithoutResult() {
        start()
        tap(1)
        val editor = Robolectric.buildActivity(EditActivity::class.java, editorOpened()).setup().get()
        val toolbar = editor.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
        assertEquals(true, editor.isFinishing)
    }

    @Test fun albumListShowsCountsFiltersAndOpensAnAlbumsSong() {
        start()
        menu(R.id.menu_albums)
        // Second texts of a row hold the song count: "Shared" has 2 songs.
        assertEquals(listOf("Other", "Shared"), firstTexts())
        assertEquals("2 songs", texts(list.findViewHolderForAdapterPosition(1)!!.itemView)[1])
        val icon = { row: Int -> list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ImageView>(R.id.image_album_icon)!! }
        // An album without a cover shows the blank picture at once. The Shared cover is loaded by
        // Glide later, so the test waits for it.
        assertEquals(R.drawable.blank_cd_small, shadowOf(icon(0).drawable).createdFromResId)
        Songs.waitUntil { icon(1).drawable is GlideDrawable }
        val cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        icon(1).drawable.apply { setBounds(0, 0, 64, 64) }.draw(Canvas(cover))
        // OR-ing 0x0F0F0F ignores the low four bits of each channel to absorb JPEG error. For
        // example, 0xFF0203FA and pure blue both become 0xFF0F0FFF.
        assertEquals(Color.BLUE or 0x0F0F0F, cover.getPixel(32, 32) or 0x0F0F0F)
        // "sha" leaves only Shared. Its dialog lists "" and "Song One", and item 1 opens one.mp3.
        type("sha", 1)
        tap(0)
        val songs = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView.adapter
        assertEquals(listOf("", "Song One"), (0 until songs.count).map { texts(songs.getView(it, null, list))[0] })
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        assertEquals(files[0].path, editorOpened().getStringExtra("PATH"))
    }

    /** Types the text into the filter dialog and presses its button (positive: starts with, neutral: contains). */
    private fun filterDialog(text: String, button: Int) {
        menu(R.id.menu_filter)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        ((dialog.findViewById<android.view.View>(android.R.id.custom) as ViewGroup).getChildAt(0) as EditText).setText(text)
        dialog.getButton(button).performClick()
        settle()
    }

    @Test fun folderBrowserEntersFoldersGoesUpFiltersAndOpensFiles() {
        val storage = Environment.getExternalStorageDirectory()
        val music = File(storage, "Music").apply { mkdirs() }
        // Files written out of order, plus a jpg that the listing is not expected to show.
        for (name in listOf("b.mp3", "a.mp3", "ab.m4a", "cover.jpg")) File(music, name).writeBytes(Songs.AUDIO)
        start()
        menu(R.id.menu_folders)
        assertEquals("...", firstTexts()[0])
        val musicRow = firstTexts().indexOf("Music")
        tap(musicRow)
        assertEquals(listOf("...", "a.mp3", "ab.m4a", "b.mp3"), firstTexts())
        // The "..." row stays in every result. Contains "b" keeps ab.m4a and b.mp3; starts with
        // "b" keeps only b.mp3.
        filterDialog("b", AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf("...", "ab.m4a", "b.mp3"), firstTexts())
        filterDialog("b", AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("...", "b.mp3"), firstTexts())
        tap(1)
        assertEquals(File(music, "b.mp3").path, editorOpened().getStringExtra("PATH"))
        // "..." leads back to the storage root, where Music is at the same index as before.
        tap(0)
        assertEquals(musicRow, firstTexts().indexOf("Music"))
        // Typing also filters the folder rows, down to one for "mus".
        type("mus", 1)
    }
}
