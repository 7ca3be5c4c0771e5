/*
 * Runs EditActivity under Robolectric, started with a PATH and scroll extras, on three songs that
 * Songs.library writes into a fresh temporary folder and the media store. The tests check the
 * fields and art shown on open, the save path through its dialogs, and the result intent. They
 * also check the backup file and preferences that MainActivity's undo relies on, album merging
 * with its cover file, and picking art from the tag or the gallery. Saved files are read back with
 * the app's own TagParserTask. setUp makes every AsyncTask run inline, so parsing and saving
 * finish within the click that starts them; one test queues them instead to cancel mid-save.
 */
package com.tellavel.tools.musicalbumeditor

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.widget.EditText
import android.widget.ImageView
import com.tellavel.tools.musicalbumeditor.other.TagData
import com.tellavel.tools.musicalbumeditor.task.TagParserParent
import com.tellavel.tools.musicalbumeditor.task.TagParserTask
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    /**
     * A new folder per test, so every test starts from the same three files.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var files: List<File>
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Save writes album covers here, named after the album. The tests check which files appear in
     * it and that nothing lands outside it.
     */
    private val thumbs = File(Environment.getExternalStorageDirectory(), "MusicFileEditor/albumthumbs")

    @Before fun setUp() {
        // Each submitted AsyncTask runs at once on the calling thread. Results posted to the main
        // looper still need idleMainLooper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        files = Songs.library(tmp.root)
    }

    /**
     * The scroll extras 4 and -12 are checked later to come back unchanged in the result. With a
     * null file no PATH is sent.
     */
    private fun open(file: File?) = Robolectric.buildActivity(EditActivity::class.java,
        Intent(app, EditActivity::class.java).apply {
            if (file != null) putExtra("PATH", file.path)
            putExtra("SCROLL_INDEX", 4); putExtra("SCROLL_TOP", -12)
        }).setup().get()

    private fun EditActivity.text(id: Int) = findViewById<EditText>(id).text.toString()
    private fun EditActivity.edit(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    /**
     * Fails with ClassCastException if the view holds something other than a bitmap.
     */
    private fun EditActivity.image(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap
    private fun EditActivity.pixel(id: Int) = image(id).let { it.getPixel(it.width / 2, it.height / 2) }
    private fun EditActivity.save() { findViewById<android.view.View>(R.id.save).performClick(); ShadowLooper.idleMainLooper() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun press(button: Int) { dialog().getButton(button).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * JPEG compression shifts colors, so each channel may differ by up to 15. For example, blue
     * (0,0,255) against (3,1,250) passes, but against (20,0,255) it fails.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) < 16 }

    /** Reads a file's tag back through the app's own parser. */
    private fun parse(file: File): TagData {
        var result: TagData? = null
        // The inline executor runs the parse, and idling delivers the callback; `!!` fails if it
        // never arrived.
        TagParserTask(TagParserParent { result = it }).execute(file.path)
        ShadowLooper.idleMainLooper()
        return result!!
    }

    @Test fun openSongFillsFieldsAndArt() {
        val a = open(files[0])
        // The artist was written as a UTF-16 frame, so this also checks that non-ASCII text
        // survives the parse.
        assertEquals(listOf("Song One", "Ärtist Ünicode", "Shared", "1999", "Rock"),
            listOf(R.id.textTitle, R.id.textArtist, R.id.textAlbum, R.id.textYear, R.id.textGenre).map { a.text(it) })
        // Song art comes from the tag's red APIC frame; album art comes from the blue cover.jpg in
        // the media store's albumart row.
        assertTrue(near(Color.RED, a.pixel(R.id.songArt)))
        assertTrue(near(Color.BLUE, a.pixel(R.id.albumArt)))
        val bar = a.findViewById<AppBarLayout>(R.id.app_bar)
        val title = a.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        // Sends the bar a fully collapsed offset (minus the total scroll range) through
        // reflection, so the collapsing title shows the activity title. Offset 0, sent next,
        // expands it back to a single space.
        ReflectionHelpers.callInstanceMethod<Any>(bar, "dispatchOffsetUpdates",
            ReflectionHelpers.ClassParameter.from(Int::class.java, -bar.totalScrollRange))
        assertEquals(a.getString(R.string.title_activity_edit), title.title)
        ReflectionHelpers.callInstanceMethod<Any>(bar, "dispatchOffsetUpdates", ReflectionHelpers.ClassParameter.from(Int::class.java, 0))
        assertEquals(" ", title.title)
    }

    @Test fun titleFromTagWhenMediaStoreHasNoneAndBlankCdWithoutArt() {
        // The media store title of two.mp3 is empty, so the title must come from the tag's TIT2.
        // Its grey centre is the blank picture used when the song has no art.
        val a = open(files[1])
        assertEquals("Song Two", a.text(R.id.textTitle))
        assertTrue(near(Color.rgb(96, 96, 96), a.pixel(R.id.songArt)))
    }

    @Test fun withoutPathFieldsStayEmptyAndSaveWaits() {
        // With no PATH nothing is parsed, so save only shows the waiting toast.
        val a = open(null)
        assertEquals("", a.text(R.id.textTitle))
        a.save()
        assertEquals("Please wait ... Still parsing the music file", ShadowToast.getTextOfLatestToast())
    }

    @Test fun saveWritesTagsBackupAndReturnsResult() {
        val original = files[0].readBytes()
        val a = open(files[0])
        a.edit(R.id.textTitle, "New Title")
        a.edit(R.id.textGenre, "Jazz")
        a.save()
        assertEquals(a.getString(R.string.success), shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        val result = shadowOf(a)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // MERGE_ALBUM is false because the album name did not change; the scroll values are the
        // ones open() sent.
        assertEquals(listOf(false, 4, -12), result.resultIntent.let {
            listOf(it.getBooleanExtra("MERGE_ALBUM", true), it.getIntExtra("SCROLL_INDEX", 0), it.getIntExtra("SCROLL_TOP", 0)) })
        assertTrue(a.isFinishing)

        // Edited fields change and untouched ones stay, the artist keeps its UTF-16 encoding, and
        // the tag's art becomes the album's blue cover. The COMM frame is kept byte for byte, and
        // the audio still ends the file.
        val tag = parse(files[0])
        assertEquals(listOf("New Title", "Ärtist Ünicode", "Shared", "1999", "Jazz"), listOf(tag.title, tag.artist, tag.album, tag.year, tag.genre))
        assertTrue(tag.isUnicode.artist)
        assertTrue(near(Color.BLUE, tag.art.getPixel(8, 8)))
        assertArrayEquals(Songs.COMM, tag.otherTags.copyOf(tag.otherTagsLen))
        assertArrayEquals(Songs.AUDIO, files[0].readBytes().takeLast(Songs.AUDIO.size).toByteArray())

        // backup.dat holds the file as it was before saving, and FILENAME names it; together they
        // feed MainActivity's undo row.
        assertArrayEquals(original, app.openFileInput("backup.dat").readBytes())
        val prefs = app.getSharedPreferences("com.tellavel.tools.musicalbumeditor", Context.MODE_PRIVATE)
        assertEquals(files[0].path, prefs.getString("FILENAME", ""))
        assertEquals(1, prefs.getInt("PREV_ALBUM", 0))
    }

    @Test fun cancellingProgressCancelsTheSave() {
        val original = files[0].readBytes()
        val a = open(files[0])
        val waiting = mutableListOf<Runnable>()
        // From here tasks are only queued, so the progress dialog can be cancelled before the save
        // task runs.
        ShadowPausedAsyncTask.overrideExecutor { waiting.add(it) }
        a.findViewById<android.view.View>(R.id.save).performClick()
        ShadowDialog.getShownDialogs().first { it is ProgressDialog }.cancel()
        ShadowLooper.idleMainLooper()
        // Runs the queued tasks after the cancel. The file must stay byte-identical, with the
        // cancel warning shown and no success dialog.
        waiting.forEach { it.run() }
        ShadowLooper.idleMainLooper()
        assertArrayEquals(original, files[0].readBytes())
        assertEquals("Please check the song, it might have been changed before you cancel it.", shadowOf(dialog()).message)
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog && shadowOf(it).message == a.getString(R.string.success) })
    }

    @Test fun renameToExistingAlbumMergesAndRescansCover() {
        val a = open(files[0])
        // "Other" is the album of bare.mp3, an existing album with one song, so the warning is
        // formatted with the name and the count 1.
        a.edit(R.id.textAlbum, "Other")
        a.save()
        assertEquals(String.format(a.getString(R.string.warning), "Other", 1), shadowOf(dialog()).message)
        // The first press accepts the merge warning, the second the success dialog.
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("MERGE_ALBUM", false))
        // The blue cover is written under the new album's name, and the albumart row 1 now points
        // to that file.
        val cover = File(thumbs, "Other")
        assertTrue(near(Color.BLUE, android.graphics.BitmapFactory.decodeFile(cover.path).getPixel(8, 8)))
        app.contentResolver.query(Uri.parse("content://media/external/audio/albumart/1"), null, null, null, null)!!.use {
            it.moveToFirst(); assertEquals(cover.path, it.getString(it.getColumnIndex("_data")))
        }
    }

    @Test fun renameToNewAlbumAsksToLeaveTheOldOne() {
        val a = open(files[0])
        a.edit(R.id.textAlbum, "Brand New")
        a.save()
        // No row has "Brand New", so the dialog asks about leaving the old album "Shared".
        assertEquals(String.format(a.getString(R.string.unmerge), "Shared"), shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Brand New", parse(files[0]).album)
    }

    @Test fun albumNameLeadingOutsideThumbsIsRefused() {
        // A media store row with this album name makes the rename a merge into an existing album.
        Songs.addRow(File(tmp.root, "x.mp3").path, "X", "X", "../../escape")
        val a = open(files[0])
        a.edit(R.id.textAlbum, "../../escape")
        a.save()
        press(AlertDialog.BUTTON_POSITIVE)
        // The tag still takes the name, but no file appears at that relative path, and albumart
        // row 1 keeps pointing to the original cover.jpg.
        assertFalse(File(thumbs, "../../escape").exists())
        assertEquals("../../escape", parse(files[0]).album)
        app.contentResolver.query(Uri.parse("content://media/external/audio/albumart/1"), null, null, null, null)!!.use {
            it.moveToFirst(); assertEquals(File(tmp.root, "cover.jpg").path, it.getString(it.getColumnIndex("_data")))
        }
    }

    @Test fun albumArtFromTheSongsOwnTagIsSaved() {
        // Removes the album's cover, so the song's own red APIC is the art that item 0 of the
        // source list should use.
        app.contentResolver.delete(Uri.parse("content://media/external/audio/albumart/1"), null, null)
        val a = open(files[0])
        a.findViewById<android.view.View>(R.id.fab).performClick()
        assertEquals("Warning!", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(a.resources.getStringArray(R.array.image_source).toList(), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(0)
        assertTrue(near(Color.RED, a.pixel(R.id.albumArt)))
        a.save()
        assertTrue(near(Color.RED, parse(files[0]).art.getPixel(8, 8)))
        // Picking the tag's art also writes a cover file for "Shared".
        assertTrue(File(thumbs, "Shared").length() > 0)
    }

    @Test fun songWithoutImageSaysSo() {
        // bare.mp3 has no tag, so item 0 of the latest dialog ends in a toast. No warning is
        // pressed here before the list is used.
        val a = open(files[2])
        a.findViewById<android.view.View>(R.id.fab).performClick()
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("Song doesn't have any image!", ShadowToast.getTextOfLatestToast())
    }

    /** Picks a green picture from the gallery through the fab and the warning; returns the pick intent. */
    private fun EditActivity.pickGreenFromGallery(): Intent {
        val picture = File(tmp.root, "green.jpg")
        // 300 px square, so the test can see it scaled down.
        picture.writeBytes(Songs.jpeg(Color.GREEN, 300))
        // A media store image row whose content URI is handed back as the pick result.
        val image = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put("_data", picture.path) })
        findViewById<android.view.View>(R.id.fab).performClick()
        // Item 1 of the source list, then the positive button of the next dialog, start the pick
        // activity.
        shadowOf(dialog()).clickOnItem(1)
        press(AlertDialog.BUTTON_POSITIVE)
        val pick = shadowOf(this).nextStartedActivityForResult
        // Delivers the image URI as if it had been picked in the gallery.
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        return pick.intent
    }

    @Test fun albumArtFromTheGalleryIsScaledAndSaved() {
        val a = open(files[2])
        val pick = a.pickGreenFromGallery()
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        // The 300 px picture shows up at 240×240 in both image views.
        assertEquals(listOf(240, 240, 240, 240), listOf(R.id.songArt, R.id.albumArt).flatMap { listOf(a.image(it).width, a.image(it).height) })
        assertTrue(near(Color.GREEN, a.pixel(R.id.albumArt)))
        a.save()
        // Two dialogs are accepted before the tag is read back.
        press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(near(Color.GREEN, parse(files[2]).art.getPixel(8, 8)))
    }

    @Test fun galleryArtIsSavedForASongWhoseTagCouldNotBeParsed() {
        val broken = File(tmp.root, "broken.mp3")
        // The synchsafe size in this header is 0x10 in the third size byte, so 16 × 128 = 2048
        // bytes. Only the 604 bytes of AUDIO follow it.
        broken.writeBytes(byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0, 0, 0, 0x10, 0) + Songs.AUDIO)
        // Gives the broken file a media store row, so the editor opens it like the other songs.
        Songs.addRow(broken.path, "Broken", "X", "Broken")
        val a = open(broken)
        a.pickGreenFromGallery()
        assertTrue(near(Color.GREEN, a.pixel(R.id.albumArt)))
        a.save()
        assertTrue(near(Color.GREEN, parse(broken).art.getPixel(8, 8)))
    }

    @Test fun songsOwnArtIsKeptWhenTheAlbumHasNoCover() {
        // With no album cover, saving an unchanged song must still leave its red APIC in the tag.
        app.contentResolver.delete(Uri.parse("content://media/external/audio/albumart/1"), null, null)
        open(files[0]).save()
        assertTrue(near(Color.RED, parse(files[0]).art.getPixel(8, 8)))
    }

    @Test fun parserReadsLatin1TextAndUtf16PictureDescriptionsAndStopsAtTheTagsEnd() {
        val file = File(tmp.root, "latin.mp3")
        // The description is UTF-16: Java puts a byte-order mark first, and two zero bytes end it.
        // This is unlike the Latin-1 text of the title frame.
        val apic = Songs.frame("APIC", byteArrayOf(1) + "image/jpeg".toByteArray() + byteArrayOf(0, 3) +
            "Cover".toByteArray(Charsets.UTF_16) + byteArrayOf(0, 0) + Songs.jpeg(Color.RED))
        // Right after the tag (padding 0) come bytes shaped like a frame header, with an id, a
        // size of 2 and zero flags. If the parser read past the declared tag size, an extra frame
        // would show up in otherTags.
        val frameLikeAudio = byteArrayOf(0xFF.toByte(), 0xFB.toByte(), 0x90.toByte(), 0x64, 0, 0, 0, 2, 0, 0) + Songs.AUDIO
        val title = Songs.frame("TIT2", byteArrayOf(0) + "Café Olé".toByteArray(Charsets.ISO_8859_1))
        file.writeBytes(Songs.tag(title, Songs.COMM, apic, padding = 0) + frameLikeAudio)
        val tag = parse(file)
        assertEquals("Café Olé", tag.title)
        assertTrue(near(Color.RED, tag.art.getPixel(8, 8)))
        assertArrayEquals(Songs.COMM, tag.otherTags.copyOf(tag.otherTagsLen))
    }
}
