/*
 * Shows one list whose adapter is swapped by the menu: songs from the media store, albums, or the
 * folder browser at the remembered `folder`. Each adapter reports clicks through its listener
 * interface, and every path ends in openEditor, which starts EditActivity for a result. When that
 * result comes back, the same view is rebuilt and scrolled to where it was. The song list can also
 * show an undo row, which copies the private backup.dat over the last edited file. `shown` and
 * `folder` outlive adapter swaps, but each adapter field is set only once show() has built that
 * view.
 */
package com.tellavel.tools.musicalbumeditor

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Filterable
import android.widget.Toast

import com.tellavel.tools.musicalbumeditor.adapter.AlbumRecylerAdapter
import com.tellavel.tools.musicalbumeditor.adapter.BrowseRecycleAdapter
import com.tellavel.tools.musicalbumeditor.adapter.BrowseRow
import com.tellavel.tools.musicalbumeditor.adapter.MusicAlbumAdapter
import com.tellavel.tools.musicalbumeditor.adapter.MusicRecyclerAdapter
import com.tellavel.tools.musicalbumeditor.adapter.MusicRow
import com.tellavel.tools.musicalbumeditor.interfc.FilterDialogParent

import java.io.File
import java.io.FileOutputStream

/**
 * The start: one list of songs, albums or folders, switched from the toolbar's menu, filtered by
 * the search field, and the editor opened for a chosen file.
 */
class MainActivity : AppCompatActivity(), FilterDialogParent,
        MusicRecyclerAdapter.MusicRecyclerOnClickListener,
        AlbumRecylerAdapter.AlbumRecyclerOnClickListener,
        BrowseRecycleAdapter.BrowseOnClickListener {
    /**
     * Request code for EditActivity; onActivityResult reloads only for this code together with
     * RESULT_OK.
     */
    private val ACTIVITY_EDIT = 1
    /**
     * Values of `shown`. show() treats any value other than ALBUMS or FOLDERS as SONGS through its
     * else branch.
     */
    private val SONGS = 0
    private val ALBUMS = 1
    private val FOLDERS = 2

    /**
     * The view that onActivityResult rebuilds after an edit. It is set only in show().
     */
    private var shown = SONGS
    /**
     * Current folder of the browser; it starts at the external storage root and changes in
     * onClick. Because it survives switching to another view, coming back to folders reopens the
     * last folder visited.
     */
    private var folder: String = Environment.getExternalStorageDirectory().path

    private lateinit var list: RecyclerView
    private lateinit var search: EditText
    /**
     * Each adapter is assigned only when show() builds its view. The click callbacks and setFilter
     * read them, so showFilterDialog builds the folder adapter before its dialog can call
     * setFilter.
     */
    private lateinit var songs: MusicRecyclerAdapter
    private lateinit var albums: AlbumRecylerAdapter
    private lateinit var folders: BrowseRecycleAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        list = findViewById<View>(R.id.list) as RecyclerView
        list.layoutManager = LinearLayoutManager(this)
        search = findViewById<View>(R.id.search) as EditText
        // Filters whatever adapter is current. Every adapter show() sets is cast to Filterable
        // here and in show(), so an adapter without it would throw ClassCastException.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                (list.adapter as Filterable).filter.filter(s)
            }
        })
        // Must run after `search` is assigned, because show() reads search.text.
        show(SONGS)
    }

    /**
     * Loads the list anew from the media store or the current folder; a search typed before stays
     * applied.
     */
    private fun show(which: Int) {
        shown = which
        // A new adapter is built on every call, so returning to a view reloads its data. The
        // `also` blocks keep the typed field pointing at the live adapter.
        list.adapter = when (which) {
            ALBUMS -> AlbumRecylerAdapter(this, this).also { albums = it }
            FOLDERS -> BrowseRecycleAdapter(this, false).also {
                folders = it
                it.setListener(this)
                // Lists the remembered folder, not the storage root, when the view is reopened.
                it.browseTo(folder)
            }
            else -> MusicRecyclerAdapter(this, this, -1, "", MediaStore.Audio.Media.TITLE).also { songs = it }
        }
        // For example, "sha" typed in the song list also filters the album list after switching to
        // it.
        if (search.text.isNotEmpty())
            (list.adapter as Filterable).filter.filter(search.text)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true; any other item, such as the home button, goes to the
        // superclass.
        when (item.itemId) {
            R.id.menu_songs -> show(SONGS)
            R.id.menu_albums -> show(ALBUMS)
            R.id.menu_folders -> show(FOLDERS)
            R.id.menu_filter -> showFilterDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Asks for the text and the mode: the positive button is mode 0 (starts with), the neutral one
     * mode 1 (contains).
     */
    private fun showFilterDialog() {
        // The filter works only on the folder browser, so the folder adapter is made current
        // before the dialog can call setFilter.
        if (shown != FOLDERS) show(FOLDERS)
        // This field is the dialog's content view. Its text is read when a button is pressed, not
        // when the dialog is built.
        val text = EditText(this)
        AlertDialog.Builder(this)
                .setTitle(R.string.filter)
                .setView(text)
                .setPositiveButton(R.string.starts_with) { _, _ -> setFilter(0, text.text.toString()) }
                .setNeutralButton(R.string.contains) { _, _ -> setFilter(1, text.text.toString()) }
                .setNegativeButton(R.string.cancel) { di, _ -> di.dismiss() }
                .show()
    }

    override fun setFilter(mode: Int, searchString: String) {
        // Re-lists the current folder with the mode and text, then redraws the rows.
        folders.browseTo(folder, mode, searchString)
        folders.notifyDataSetChanged()
    }

    override fun onMusicRecyclerClicked(position: Int) {
        val row = songs.getRow(position)
        // For the undo row, the path to restore is read from row.artist, not from filePath.
        if (row.type == MusicRow.TYPE_IS_UNDO)
            undoLastEdit(row.artist)
        else
            openEditor(row.filePath)
    }

    /**
     * Copies the backup that TagCreatorTask.createBackup wrote back over the edited file, then
     * forgets it, so the undo row goes away.
     */
    private fun undoLastEdit(filePath: String) {
        try {
            // FileOutputStream truncates the target before the backup bytes are copied in. Both
            // streams are closed by `use`, even when the copy fails.
            openFileInput("backup.dat").use { input ->
                FileOutputStream(filePath).use { input.copyTo(it) }
            }
        } catch (e: Exception) {
            // Any failure, such as a missing backup or an unwritable path, returns here before the
            // preference is cleared, so the undo row stays.
            Toast.makeText(this, "Could not restore $filePath", Toast.LENGTH_LONG).show()
            return
        }
        // commit() writes synchronously, so the show(SONGS) that follows already sees the cleared
        // name.
        getSharedPreferences("com.tellavel.tools.musicalbumeditor", Context.MODE_PRIVATE)
                .edit().putString("FILENAME", "").commit()
        show(SONGS)
    }

    override fun onAlbumRecyclerClicked(position: Int) {
        val row = albums.getRow(position)
        // Lists the songs of the album with this id; picking one in the dialog opens it in the
        // editor.
        val albumSongs = MusicAlbumAdapter(this, R.layout.music_row, row.id)
        AlertDialog.Builder(this)
                .setTitle(row.album)
                .setAdapter(albumSongs) { _, which -> openEditor(albumSongs.getRow(which).filePath) }
                .show()
    }

    override fun onClick(index: Int, v: View?) {
        val row = folders.getRow(index)
        if (row.type == BrowseRow.DIR) {
            // Only the first row named "..." is the up row, and its path already holds the parent.
            // Every other folder row joins path and name. For example, row "Music" listed from
            // /storage leads to /storage/Music, and "..." there leads back to /storage.
            folder = if (index == 0 && row.name == "...") row.path else File(row.path, row.name).path
            folders.browseTo(folder)
            folders.notifyDataSetChanged()
        } else {
            // Any file row is opened; no extension is checked here.
            openEditor(File(row.path, row.name).path)
        }
    }

    /**
     * The list's first visible row and its top offset go along, and come back with the result.
     */
    private fun openEditor(filePath: String) {
        val layoutManager = list.layoutManager as LinearLayoutManager
        val intent = Intent(this, EditActivity::class.java)
        intent.putExtra("PATH", filePath)
        // Gives RecyclerView.NO_POSITION (-1) for an empty list, and that value is passed on
        // unchanged.
        intent.putExtra("SCROLL_INDEX", layoutManager.findFirstVisibleItemPosition())
        // The top is negative when the first row is partly scrolled off, for example -12. It is 0
        // when no row is laid out.
        intent.putExtra("SCROLL_TOP", list.getChildAt(0)?.top ?: 0)
        startActivityForResult(intent, ACTIVITY_EDIT)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled editor, such as one closed with its up button, or a null intent leaves the
        // list untouched.
        if (requestCode == ACTIVITY_EDIT && resultCode == Activity.RESULT_OK && data != null) {
            // Rebuilds the same view so edited tags and the undo row appear. The scroll request is
            // kept by the layout manager until the next layout.
            show(shown)
            (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                    data.getIntExtra("SCROLL_INDEX", 0), data.getIntExtra("SCROLL_TOP", 0))
        }
    }
}
