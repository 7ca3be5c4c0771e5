/*
 * Browses a temporary music folder through BrowseRecycleAdapter and checks the rows it builds: a
 * parent row first, then folders, then music files. It also checks what onlyFolder, the mode
 * passed to browseTo and the adapter's Filter each change. makeFolder gives every test a fresh
 * folder holding three folders and seven files, and names() reads the rows back.
 */
package com.tellavel.tools.musicalbumeditor.adapter

import com.tellavel.tools.musicalbumeditor.Songs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowseRecycleAdapterTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var root: File
    private val adapter = BrowseRecycleAdapter(RuntimeEnvironment.getApplication(), false)

    @Before fun makeFolder() {
        root = tmp.newFolder("music")
        for (dir in listOf("beta", "Alpha", "gamma")) File(root, dir).mkdir()
        // Only names ending in .mp3, .m4a or .aac, in any case, come back as rows; notes.txt,
        // noext and e.wav never show.
        for (file in listOf("b.mp3", "A.MP3", "c.m4a", "d.AAC", "notes.txt", "noext", "e.wav")) File(root, file).writeText("x")
    }

    private fun names() = (0 until adapter.itemCount).map { adapter.getRow(it).name }

    @Test fun listsParentThenSortedFoldersThenMusicFiles() {
        adapter.browseTo(root.path)
        // Folders sort ignoring case (Alpha before beta) and come before files, under the "..."
        // row.
        assertEquals(listOf("...", "Alpha", "beta", "gamma", "A.MP3", "b.mp3", "c.m4a", "d.AAC"), names())
        assertEquals(root.parent, adapter.getRow(0).path)
        assertEquals(BrowseRow.DIR, adapter.getRow(1).type)
        assertEquals(BrowseRow.FILE, adapter.getRow(4).type)
        // A file row carries the folder it sits in as its path, not the file's own path.
        assertEquals(root.path, adapter.getRow(4).path)
        assertEquals(root.path, adapter.currentFolder)
    }

    @Test fun rootHasNoParentRow() {
        adapter.browseTo("/")
        assertEquals(0, names().count { it == "..." })
    }

    @Test fun onlyFolderLeavesFilesOut() {
        adapter.onlyFolder = true
        adapter.browseTo(root.path)
        assertEquals(listOf("...", "Alpha", "beta", "gamma"), names())
    }

    @Test fun browseFilterModes() {
        // Mode 0 keeps names starting with the text and mode 1 names containing it, both ignoring
        // case, while "..." always stays; an unknown mode such as 7 keeps all eight rows.
        adapter.browseTo(root.path, 0, "A")
        assertEquals(listOf("...", "Alpha", "A.MP3"), names())
        adapter.browseTo(root.path, 1, "ET")
        assertEquals(listOf("...", "beta"), names())
        adapter.browseTo(root.path, 7, "A")
        assertEquals(8, names().size)
    }

    @Test fun getFilterMatchesNamesAndEmptyRestores() {
        adapter.browseTo(root.path)
        adapter.filter.filter("MP3")
        // The Filter publishes its rows later, so the test waits for the count; unlike browseTo's
        // modes, it drops the "..." row, whose name holds no MP3.
        Songs.waitUntil { adapter.itemCount == 2 }
        assertEquals(listOf("A.MP3", "b.mp3"), names())
        adapter.filter.filter("")
        Songs.waitUntil { adapter.itemCount == 8 }
    }
}
