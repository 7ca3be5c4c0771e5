/*
 * Checks the song, album and folder adapters against the media store rows that Songs.addRow
 * inserts: which rows each search type matches, which audio counts as music, and when an undo row
 * leads the song list. It also checks how the filters narrow and restore rows, and that every
 * cursor the adapters open gets closed. CursorKeepingProvider serves that last check by recording
 * each cursor its queries return.
 */
package com.tellavel.tools.musicalbumeditor.adapter

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.widget.Filterable
import android.widget.FrameLayout
import com.tellavel.tools.musicalbumeditor.R
import com.tellavel.tools.musicalbumeditor.Songs
import com.tellavel.tools.musicalbumeditor.stubs.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The media store stand-in, keeping every cursor that its queries hand out. */
class CursorKeepingProvider : MediaStoreProvider() {
    /**
     * Passes the query on unchanged and records the cursor, so that a test can check isClosed on
     * each one later.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        super.query(uri, projection, selection, selectionArgs, sortOrder).also { cursors.add(it) }

    /**
     * Shared by all instances and tests in the run, so a test must clear it before use.
     */
    companion object { val cursors = mutableListOf<Cursor>() }
}

@RunWith(RobolectricTestRunner::class)
class ListAdaptersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a fresh song adapter for the given search type and text, sorted by title, and returns
     * its titles; -1 with empty text lists every song.
     */
    private fun songs(type: Int = -1, text: String = "") = MusicRecyclerAdapter(app, null, type, text, "title").let { a ->
        (0 until a.itemCount).map { a.getRow(it).title }
    }

    @Test fun searchTypesMatchTheirFields() {
        Songs.addRow("/m/1.mp3", "Red Sky", "Blue Band", "Green Album")
        Songs.addRow("/m/2.mp3", "Blue Note", "Someone", "Other")
        Songs.addRow("/m/3.mp3", "Plain", "Nobody", "Greenery")
        // Type 0 matched Blue Note by title and Red Sky by artist. Type 1 matches titles only,
        // type 2 albums only (Green Album, Greenery) and type 3 artists only, all ignoring case.
        assertEquals(listOf("Blue Note", "Red Sky"), songs(0, "blue"))
        assertEquals(listOf("Blue Note"), songs(1, "blue"))
        assertEquals(listOf("Plain", "Red Sky"), songs(2, "green"))
        assertEquals(listOf("Red Sky"), songs(3, "blue"))
        assertEquals(listOf("Blue Note", "Plain", "Red Sky"), songs())
    }

    @Test fun onlyMp3MusicIsListedAndBackToBackDuplicatesOnce() {
        Songs.addRow("/m/a.mp3", "A", "x", "y")
        Songs.addRow("/m/a.mp3", "A", "x", "y")
        Songs.addRow("/m/b.mp3", "B", "x", "y", mime = "audio/MP3")
        Songs.addRow("/m/c.ogg", "C", "x", "y", mime = "audio/ogg")
        Songs.addRow("/m/d.mp3", "D", "x", "y", flag = "is_ringtone")
        Songs.addRow("/m/e.mp3", "E", "x", "y", flag = "is_notification")
        Songs.addRow("/m/f.mp3", "F", "x", "y", flag = "is_alarm")
        Songs.addRow("/m/z.mp3", "Z", "x", "y")
        Songs.addRow("/m/a.mp3", "Za", "x", "y")
        // The two identical A rows sort next to each other and give one row, while Za, with the
        // same path but later in title order, stays. audio/MP3 counts; the ogg file and the
        // ringtone, notification and alarm rows are left out.
        assertEquals(listOf("A", "B", "Z", "Za"), songs())
    }

    @Test fun undoRowOnlyWhenTheBackedUpNameIsLongerThanOneCharacter() {
        Songs.addRow("/m/a.mp3", "A", "x", "y")
        val prefs = app.getSharedPreferences("com.tellavel.tools.musicalbumeditor", Context.MODE_PRIVATE)
        // commit writes at once, so the adapter built next reads the new FILENAME. A one-character
        // name such as / gives no undo row.
        prefs.edit().putString("FILENAME", "/").commit()
        assertEquals(listOf("A"), songs())
        prefs.edit().putString("FILENAME", "/m/a.mp3").commit()
        assertEquals(listOf(app.getString(R.string.undo_last), "A"), songs())
        val undo = MusicRecyclerAdapter(app, null, -1, "", "title").getRow(0)
        assertEquals(listOf(MusicRow.TYPE_IS_UNDO, "/m/a.mp3"), listOf(undo.type, undo.artist))
    }

    @Test fun albumFilterIgnoresCaseAndEmptyRestores() {
        Songs.addRow("/m/1.mp3", "1", "x", "Abbey Road")
        Songs.addRow("/m/2.mp3", "2", "x", "Kabul")
        Songs.addRow("/m/3.mp3", "3", "x", "Zed")
        val albums = AlbumRecylerAdapter(app, null)
        val names = { (0 until albums.itemCount).map { albums.getRow(it).album } }
        // AB matches inside Kabul as well as at the start of Abbey Road.
        albums.filter.filter("AB")
        Songs.waitUntil { albums.itemCount == 2 }
        assertEquals(listOf("Abbey Road", "Kabul"), names())
        albums.filter.filter("")
        Songs.waitUntil { albums.itemCount == 3 }
        assertEquals(listOf(1, 1, 1), (0 until 3).map { albums.getRow(it).numSongs })
    }

    @Test fun listsCloseTheCursorsTheyOpen() {
        CursorKeepingProvider.cursors.clear()
        // Registered before the row is added, so the row and every later query go through the
        // provider that records cursors.
        Robolectric.setupContentProvider(CursorKeepingProvider::class.java, "media")
        Songs.addRow("/m/a.mp3", "A", "x", "y")
        val songs = MusicRecyclerAdapter(app, null, -1, "", "title")
        songs.bindViewHolder(songs.createViewHolder(FrameLayout(app), 0), 0)
        AlbumRecylerAdapter(app, null)
        MusicAlbumAdapter(app, R.layout.music_row, 1)
        // Exactly five cursors must have been handed out since the clear, and each must be closed.
        assertEquals(List(5) { true }, CursorKeepingProvider.cursors.map { it.isClosed })
    }

    @Test fun filteringWithNoTextRestoresEveryRow() {
        Songs.addRow("/m/1.mp3", "Red", "x", "Abbey Road")
        Songs.addRow("/m/2.mp3", "Blue", "x", "Zed")
        val songs = MusicRecyclerAdapter(app, null, -1, "", "title")
        val albums = AlbumRecylerAdapter(app, null)
        val folders = BrowseRecycleAdapter(app, false).apply { browseTo(Environment.getExternalStorageDirectory().path) }
        for (adapter in listOf<RecyclerView.Adapter<*>>(songs, albums, folders)) {
            val all = adapter.itemCount
            (adapter as Filterable).filter.filter("zzz")
            Songs.waitUntil { adapter.itemCount == 0 }
            adapter.filter.filter(null)
            Songs.waitUntil { adapter.itemCount == all }
        }
    }
}
