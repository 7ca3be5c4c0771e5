/*
 * Edits the title, artist, album, year, genre and cover art of one audio file whose path arrives
 * in the launching intent. onCreate fills the fields from the media store, counts the album's
 * songs and starts a parser task, which calls reportDone(tag) to unlock saving and show the
 * embedded art blurred. Saving may first ask about merging into, or leaving, an album, then builds
 * a TagData from the fields and runs the creator task behind a progress dialog. The creator's
 * reportDone(success, newFile) shows a result dialog whose button returns the merge flag and
 * scroll position to the caller. All state shared between these steps lives in AppViewModel.
 */
package com.tellavel.tools.musicalbumeditor

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.tellavel.tools.musicalbumeditor.other.TagData
import com.tellavel.tools.musicalbumeditor.task.TagCreatorParent
import com.tellavel.tools.musicalbumeditor.task.TagCreatorTask
import com.tellavel.tools.musicalbumeditor.task.TagParserParent
import com.tellavel.tools.musicalbumeditor.task.TagParserTask

class EditActivity : AppCompatActivity(), TagParserParent, DialogInterface.OnCancelListener, TagCreatorParent {
    /**
     * Request code for the gallery pick; onActivityResult acts only on results carrying it.
     */
    private val ACTIVITY_GALLERY = 1

    override fun getContext(): Context = this

    /**
     * Built at the end of onCreate, shown by processUpdateTags and dismissed by
     * reportDone(success, newFile); cancelling it by the user runs onCancel.
     */
    private lateinit var progressDlg: ProgressDialog

    /**
     * Created once in onCreate with no tag data; processUpdateTags supplies the tag and rescan
     * flag right before calling execute.
     */
    private lateinit var creatorTask: TagCreatorTask

    /**
     * Called when the creator task finishes writing; the progress dialog must be dismissed before
     * the result dialog appears.
     */
    override fun reportDone(success: Boolean, newFile: String?) {
        progressDlg.dismiss()
        if (success)
            showDone(getString(R.string.success), true)
        else
            showDone(getString(R.string.failed), false)
    }

    /**
     * Runs when the user cancels the progress dialog; the writing task is asked to stop, and the
     * result is reported as a failure because part of the file may already be written.
     */
    override fun onCancel(dialog: DialogInterface?) {
        creatorTask.cancel(true)
        showDone("Please check the song, it might have been changed before you cancel it.", false)
    }

    /**
     * The result flag only picks the icon and title. Either way the dialog cannot be dismissed
     * except by its button, which returns RESULT_OK with the merge flag and the list scroll index
     * and offset received in onCreate, so the caller can refresh and restore its position.
     */
    private fun showDone(message: String, result: Boolean){
        Log.i("Beka","Show Done")
        val builder =  AlertDialog.Builder(this)
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok") { di, _ ->
                    val intent = Intent()
                    intent.putExtra("MERGE_ALBUM", mViewModel.isMergingAlbum)
                    intent.putExtra("SCROLL_INDEX", mViewModel.scrollIndex)
                    intent.putExtra("SCROLL_TOP", mViewModel.scrollTop)
                    setResult(Activity.RESULT_OK, intent)
                    di.dismiss()
                    finish()
                }
        val dialog = builder.create()
        if (result){
            dialog.setIcon(R.drawable.ic_done_green)
            dialog.setTitle(R.string.title_success)
        }
        else {
            dialog.setIcon(R.drawable.ic_failed)
            dialog.setTitle(R.string.title_failed)
        }
        dialog.show()
    }

    /**
     * Order matters here: the view model must exist before the extras are stored in it, and
     * countNumOfSongs needs the albumId that getMusicFromFilePath reads from the media store.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // setRawInputType changes only the keyboard's input type, so with IME_ACTION_DONE each
        // field's keyboard offers a Done key; the same pair is repeated for artist, album and
        // genre.
        findViewById<EditText>(R.id.textTitle).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.textTitle).setRawInputType(InputType.TYPE_CLASS_TEXT)

        findViewById<EditText>(R.id.textArtist).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.textArtist).setRawInputType(InputType.TYPE_CLASS_TEXT)

        findViewById<EditText>(R.id.textAlbum).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.textAlbum).setRawInputType(InputType.TYPE_CLASS_TEXT)

        findViewById<EditText>(R.id.textGenre).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<EditText>(R.id.textGenre).setRawInputType(InputType.TYPE_CLASS_TEXT)

        // The provider hands back the same AppViewModel after a configuration change, but the path
        // and scroll values below are read from the intent again on every create.
        mViewModel =  ViewModelProviders.of(this).get(AppViewModel::class.java)

        // With no PATH extra, filePath stays null, nothing is loaded or parsed, parserDone never
        // becomes true and every save attempt is refused.
        mViewModel.filePath = intent.getStringExtra("PATH")
        mViewModel.scrollIndex = intent.getIntExtra("SCROLL_INDEX", 0)
        mViewModel.scrollTop = intent.getIntExtra("SCROLL_TOP", 0)

        findViewById<TextView>(R.id.textPath).text = mViewModel.filePath

        // Shows the toolbar title only when the app bar is fully collapsed. Example:
        // totalScrollRange 300 and offset -300 sum to 0, so the title is set; at any other offset
        // a single space replaces it, and isShow keeps that replacement from repeating on every
        // scroll step.
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            var isShow = true
            var scrollRange = -1

            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                Log.i("Beka", "onOffsetChanged")
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }
                if (scrollRange + verticalOffset == 0) {
                    findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = getString(R.string.title_activity_edit)
                    isShow = true
                } else if (isShow) {
                    findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = " "
                    isShow = false
                }
            }
        })

        val fab = findViewById<View>(R.id.fab) as FloatingActionButton
        fab.setOnClickListener {
            changeAlbumArt()
        }

        val imageView = findViewById<ImageView>(R.id.songArt)
        // Blurs whatever the layout put in songArt; the cast inside needs that drawable to be a
        // BitmapDrawable.
        setImageViewToBlur(imageView)

        if (mViewModel.filePath != null) {
            getMusicFromFilePath(mViewModel.filePath!!, contentResolver)
            // Uses the albumId set by the previous line; when no media row matched, it is still -1
            // and the count comes back 0.
            mViewModel.numOfSong = countNumOfSongs(mViewModel.albumId, contentResolver)
            // Parsing runs in the background; its result arrives through reportDone(tag).
            val task = TagParserTask(this)
            task.execute(mViewModel.filePath)
        }

        val progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Working ... ")
        progressDialog.setCancelable(true)
        progressDialog.setOnCancelListener(this)
        progressDlg = progressDialog
        // The rescan flag passed here is replaced by processUpdateTags before the task runs.
        creatorTask = TagCreatorTask(this, null, mViewModel.isRescanArtNeeded)

        val btnSave = findViewById<View>(R.id.save) as FloatingActionButton
        btnSave.setOnClickListener { onClick_btnSave() }

    }

    /**
     * Per-screen state kept across configuration changes. prevAlbum is the album name loaded from
     * the media store and compared on save; anySongArt and anyAlbumArt mean the matching image
     * view holds art that should be saved; parserDone gates saving; isRescanArtNeeded goes to the
     * creator task and isMergingAlbum back to the caller.
     */
    class AppViewModel : ViewModel() {
        var title : String? = null
        var artist : String? = null
        var prevAlbum : String=""
        var year : String? = null
        var numOfSong : Int = 0
        var anySongArt : Boolean = false
        var anyAlbumArt : Boolean = false
        var tagData: TagData? = null
        var albumId : Int = -1//assign it with invalid values
        var parserDone : Boolean = false
        var isRescanArtNeeded : Boolean = false
        var isMergingAlbum : Boolean = false
        var filePath : String? = null
        var scrollIndex : Int = 0
        var scrollTop : Int = 0
    }

    lateinit var mViewModel: AppViewModel

    /**
     * Saving is refused until the parser has reported. Example: loaded album "A", typed "B". If
     * "B" already has songs, a merge warning with its count appears and OK saves with
     * isMergingAlbum true. Otherwise, if "A" has songs, an unmerge prompt appears, and Yes saves
     * with the rescan flag cleared. With neither, or with the album unchanged, saving is
     * immediate.
     */
    private fun onClick_btnSave() {
        if (!mViewModel.parserDone) {
            Toast.makeText(this, "Please wait ... Still parsing the music file", Toast.LENGTH_SHORT).show()
            return
        }
        mViewModel.isMergingAlbum = false
        var curAlbum = findViewById<EditText>(R.id.textAlbum).text.toString()
        // Exact, case-sensitive comparison; the rescan flag is set before any dialog appears, so
        // it stays set even if the user then cancels.
        if (curAlbum.compareTo(mViewModel.prevAlbum)!=0){
            mViewModel.isRescanArtNeeded = true
            var cnt = countNumOfSongs(curAlbum)
            if (cnt>0){
                val builder = AlertDialog.Builder(this)
                // The warning resource is formatted with the typed album name first and the song
                // count second.
                var msg = String.format(getString(R.string.warning), curAlbum, cnt)
                builder.setMessage(msg)
                        .setPositiveButton(getString(R.string.ok)) {di, _ ->
                            mViewModel.isMergingAlbum = true
                            processUpdateTags()
                            di.dismiss()
                        }
                        .setNegativeButton(getString(R.string.cancel)) {di, _ ->
                            di.dismiss()
                        }
                val dialog = builder.create()
                dialog.show()
            }
            else if (countNumOfSongs(mViewModel.prevAlbum)>0){
                val builder = AlertDialog.Builder(this)
                val msg = String.format(getString(R.string.unmerge),mViewModel.prevAlbum)
                builder.setMessage(msg)
                        .setPositiveButton("Yes") {di, _ ->
                            mViewModel.isRescanArtNeeded = false
                            processUpdateTags()
                            di.dismiss()

                        }
                        .setNegativeButton("Cancel")  {di, _ ->
                            di.dismiss()
                        }
                val dialog = builder.create()
                dialog.show()
            }
            else{
                processUpdateTags()
            }
        }
        else{
            processUpdateTags()
        }
    }

    /**
     * Copies isUnicode, otherTags and otherTagsLen from the parsed tag so the writer keeps what
     * the form cannot edit; the rest comes from the fields and the view model.
     */
    private fun processUpdateTags(){
        val tag = TagData()
        if (mViewModel.tagData != null) {
            tag.isUnicode = mViewModel.tagData!!.isUnicode
            tag.otherTags = mViewModel.tagData!!.otherTags
            tag.otherTagsLen = mViewModel.tagData!!.otherTagsLen
        }
        tag.title = findViewById<EditText>(R.id.textTitle).text.toString()
        tag.artist = findViewById<EditText>(R.id.textArtist).text.toString()
        tag.album = findViewById<EditText>(R.id.textAlbum).text.toString()
        tag.year = findViewById<EditText>(R.id.textYear).text.toString()
        tag.genre = findViewById<EditText>(R.id.textGenre).text.toString()
        tag.albumId = mViewModel.albumId
        // Art precedence: what songArt displays, then albumArt, else the song's own parsed art.
        if (mViewModel.anySongArt){
            // anySongArt is only set after a gallery pick, when songArt holds the unblurred scaled
            // image rather than the blurred preview.
            tag.art = (findViewById<ImageView>(R.id.songArt).drawable as BitmapDrawable).bitmap
        }
        else if (mViewModel.anyAlbumArt){
            tag.art = (findViewById<ImageView>(R.id.albumArt).drawable as BitmapDrawable).bitmap
        }
        else{
            tag.art = mViewModel.tagData?.art
        }
        // The dialog is shown before the task starts so it is up whenever reportDone dismisses it.
        progressDlg.show()
        creatorTask.setTagData(tag)
        creatorTask.setRescanArt(mViewModel.isRescanArtNeeded)
        creatorTask.execute(mViewModel.filePath)
    }

    /**
     * Turns the picked image's content Uri into a file path through the MediaStore DATA column,
     * decodes it and puts it in both image views and the parsed tag. If tagData is null, only the
     * views and flags change, and processUpdateTags then takes the art from songArt. Any
     * exception, such as a null cursor or a missing column, is logged and the pick is ignored.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACTIVITY_GALLERY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    try {
                        // use closes the cursor even if reading the column throws.
                        val imgPath = contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA),null,null,null)!!.use { c ->
                            c.moveToFirst()
                            c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA))
                        }
                        val loadedBitmap = BitmapFactory.decodeFile(imgPath)
                        if (loadedBitmap != null) {
                            // Scales to exactly 240 by 240 without filtering, so images that are
                            // not square are stretched.
                            val art = Bitmap.createScaledBitmap(loadedBitmap, 240, 240, false)
                            mViewModel.tagData?.art = art
                            findViewById<ImageView>(R.id.songArt).setImageBitmap(art)
                            findViewById<ImageView>(R.id.albumArt).setImageBitmap(art)
                            mViewModel.isRescanArtNeeded = true
                            mViewModel.anySongArt = true
                            mViewModel.anyAlbumArt = true
                        }
                    } catch (e: Exception) {
                        Log.e("Beka", "error fetching file")
                    }

                }
            }
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button, leaving without a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle onBackPressed
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Counts media rows whose ALBUM_ID equals the given id, which sets how many songs share the
     * cover; an id of -1 matches no row and gives 0.
     */
    private fun countNumOfSongs(albumId: Int, contentResolver: ContentResolver): Int {
        val musicUri = MediaStore.Audio.Media.getContentUri("external")
        val pathColumn = arrayOf(MediaStore.Audio.Media.DATA)
        val cursor = contentResolver.query(musicUri, pathColumn,
                MediaStore.Audio.Media.ALBUM_ID + " = ?", arrayOf(albumId.toString()), null)
        if (cursor != null) {
            if (cursor.count > 0) {
                val count = cursor.count
                Log.i("Beka", "Num of songs: " + count)
                cursor.close()
                return count
            }
        }
        cursor!!.close()
        return 0
    }

    /**
     * Counts songs whose album name equals sAlbum exactly; only the row count is used, not the
     * projected columns.
     */
    private fun countNumOfSongs(sAlbum: String): Int {
        val musicUri = MediaStore.Audio.Media.getContentUri("external")
        val proj = arrayOf(MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.ALBUM_ID)
        val mCursor = contentResolver.query(musicUri, proj, "album=?", arrayOf(sAlbum), null)
        val count = mCursor!!.count
        mCursor.close()
        return count
    }

    /**
     * Reuses the art parsed from the file itself as the album picture; only albumArt changes, and
     * the rescan flag is set so the writer refreshes album art.
     */
    private fun changeAlbumFromID3() {
        if (mViewModel.tagData?.art != null) {
            findViewById<ImageView>(R.id.albumArt).setImageBitmap(mViewModel.tagData?.art)
            mViewModel.isRescanArtNeeded = true
            mViewModel.anyAlbumArt = true
        } else {
            Toast.makeText(this, "Song doesn't have any image!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Example: numOfSong 3 shows the shared-cover warning before choosing a source; 0 or 1 goes
     * straight to the choice.
     */
    private fun changeAlbumArt() {
        if (mViewModel.numOfSong > 1) {
            val msg = String.format("There are %s songs using the same album cover.\n\n Create a new album by changing the album name if you don't want the changes impact to other songs in the same album.", mViewModel.numOfSong)
            AlertDialog.Builder(this)
                    .setTitle("Warning!")
                    .setMessage(msg)
                    .setPositiveButton("Ok") { dialog, _ ->
                        dialog.dismiss()
                        chooseImageSource()
                    }
                    .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                    .show()
        } else {
            chooseImageSource()
        }
    }

    /**
     * which is the tapped item's position, so the order of R.array.image_source must stay:
     * embedded image first, gallery second.
     */
    private fun chooseImageSource(){
        AlertDialog.Builder(this)
                .setTitle("Choose Image Source")
                .setItems(R.array.image_source){ _, which ->
                    when(which) {
                        0 -> changeAlbumFromID3()
                        1 -> changeAlbumFromGallery()
                    }
                }
                .show()
    }

    /**
     * The picked image comes back through onActivityResult tagged with ACTIVITY_GALLERY.
     */
    private fun startGalleryIntent(){
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, ACTIVITY_GALLERY)
    }

    /**
     * Gallery art replaces the song's embedded image as well, so the pick starts only after the
     * user confirms.
     */
    private fun changeAlbumFromGallery(){
        val msg : AlertDialog.Builder = AlertDialog.Builder(this)
        msg.setTitle("Warning!")
        msg.setMessage("This will change your embedded song image too. Are you sure to continue?")
        msg.setPositiveButton("Yes") { dialog, _ ->
            startGalleryIntent()
            dialog.dismiss()
        }
        msg.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        msg.show()
    }

    /**
     * Loads the file's media-store row with a LIKE match on its path, copies title, artist, album
     * and year into the view model and fields, and keeps the album id. Then, unless the album is
     * the media store's "<unknown>" name, it looks up the album's cover file and shows it in
     * albumArt.
     */
    private fun getMusicFromFilePath(filePath: String, contentResolver: ContentResolver) {
        val musicUri = MediaStore.Audio.Media.getContentUri("external")
        val proj = arrayOf(MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.ALBUM_ID)
        val mCursor = contentResolver.query(musicUri, proj, MediaStore.Audio.Media.DATA + " LIKE ?", arrayOf(filePath), null)

        if (mCursor != null) {
            if (mCursor.count > 0) {
                mCursor.moveToFirst()
                val titleColumn = mCursor.getColumnIndex(proj[0])
                mViewModel.title = mCursor.getString(titleColumn)
                Log.i("Beka", "Title: ${mViewModel.title}")
                findViewById<EditText>(R.id.textTitle).setText(mViewModel.title)

                val artistColumn = mCursor.getColumnIndex(proj[1])
                mViewModel.artist = mCursor.getString(artistColumn)
                findViewById<EditText>(R.id.textArtist).setText(mViewModel.artist)

                val albumColumn = mCursor.getColumnIndex(proj[2])
                // prevAlbum is kept as loaded so onClick_btnSave can detect an album rename.
                mViewModel.prevAlbum = mCursor.getString(albumColumn)
                findViewById<EditText>(R.id.textAlbum).setText(mViewModel.prevAlbum)

                val yearColumn = mCursor.getColumnIndex(proj[3])
                mViewModel.year = mCursor.getString(yearColumn)
                findViewById<EditText>(R.id.textYear).setText(mViewModel.year)

                val albumIdColumn = mCursor.getColumnIndex(proj[4])
                mViewModel.albumId = mCursor.getInt(albumIdColumn)

                mCursor.close()
                Log.i("Beka", "Album ID: ${mViewModel.albumId}")

                // Reset first so the flag reflects only this lookup: it becomes true only when the
                // cover file loads.
                mViewModel.anyAlbumArt = false
                if (mViewModel.prevAlbum.compareTo("<unknown>")!=0) {
                    val cursor = contentResolver.query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            arrayOf("_id", "album_art"),
                            "_id=?",
                            arrayOf(mViewModel.albumId.toString()),
                            null) ?: return
                    if (cursor.count < 1) {
                        cursor.close()
                        return
                    }
                    if (cursor.moveToFirst()) {
                        val path = cursor.getString(cursor
                                .getColumnIndex("album_art"))
                        Log.i("Beka", "Album Path: $path")
                        try {

                            // createFromPath gives null when the path is missing or cannot be
                            // decoded; the flag then stays false and the layout's image remains.
                            val d = Drawable.createFromPath(path)
                            if (d != null) {
                                findViewById<ImageView>(R.id.albumArt).setImageDrawable(d)
                                mViewModel.anyAlbumArt = true
                            }else{
                                Log.i("Beka","Album art is NULL")
                            }
                        } catch (e: Exception) {
                            Log.i("Beka","Exception to get album ART")
                        }

                    }
                    cursor.close()
                }
            } else {
                mCursor.close()
            }
        }
    }

    /**
     * Parser callback: parserDone turns true even for a null tag, so saving is allowed once
     * parsing ends whatever its outcome. Embedded art, or the blank CD image when there is none,
     * is shown blurred in songArt.
     */
    override fun reportDone(tag: TagData?) {
        Log.i("Beka","Parsing is Done!!")
        mViewModel.parserDone = true
        mViewModel.tagData = tag
        if (tag != null) {
            if (tag.art != null) {
                Log.i("Beka", "Art is not null!!")
                findViewById<ImageView>(R.id.songArt).setImageBitmap(tag.art)
                setImageViewToBlur(findViewById<ImageView>(R.id.songArt))
            } else {
                Log.i("Beka", "Art is NULL!!")
                findViewById<ImageView>(R.id.songArt).setImageResource(R.drawable.blank_cd)
                setImageViewToBlur(findViewById<ImageView>(R.id.songArt))
            }

            // The parsed title is used only when the media store gave none, so a media-store title
            // wins.
            if (mViewModel.title.isNullOrBlank() && !tag.title.isNullOrEmpty()) {
                mViewModel.title = tag.title
                findViewById<EditText>(R.id.textTitle).setText(mViewModel.title)
            }
            // The media store gives no genre: the parsed one fills the field, so saving keeps it.
            findViewById<EditText>(R.id.textGenre).setText(tag.genre)
        }
    }

    /**
     * Replaces the view's bitmap with a radius-10 blurred copy; the drawable must be a
     * BitmapDrawable or the cast throws.
     */
    private fun setImageViewToBlur(imageView: ImageView) {
        val originalBitmap = (imageView.drawable as BitmapDrawable).bitmap
        //now make blur version and pass into imageView by doing below
        val blurTransform = blurRenderScript(originalBitmap, 10)
        imageView.setImageBitmap(blurTransform)
    }

    /**
     * Converts the input to ARGB_8888 first because the U8_4 element used by the blur works on
     * four bytes per pixel; if conversion throws, the original bitmap is used. The blur writes
     * into an allocation backed by a new bitmap of the same size, copies back, and destroys the
     * RenderScript context.
     */
    private fun blurRenderScript(smallBitmap: Bitmap, radius: Int): Bitmap {
        var smallBitmap = smallBitmap
        try {
            smallBitmap = RGB565toARGB888(smallBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val bitmap = Bitmap.createBitmap(
                smallBitmap.width, smallBitmap.height,
                Bitmap.Config.ARGB_8888)

        val renderScript = RenderScript.create(this)

        val blurInput = Allocation.createFromBitmap(renderScript, smallBitmap)
        val blurOutput = Allocation.createFromBitmap(renderScript, bitmap)

        val blur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript))
        blur.setInput(blurInput)
        blur.setRadius(radius.toFloat()) // radius must be 0 < r <= 25
        blur.forEach(blurOutput)

        blurOutput.copyTo(bitmap)
        renderScript.destroy()

        return bitmap

    }

    /**
     * getPixels returns packed ARGB ints whatever the source config, so writing them into a new
     * ARGB_8888 bitmap converts the format. Example: a 240 by 240 image needs 57600 ints.
     */
    private fun RGB565toARGB888(img: Bitmap): Bitmap {
        val numPixels = img.width * img.height
        val pixels = IntArray(numPixels)

        //Get pixels.  Each int is the color value of one pixel.
        img.getPixels(pixels, 0, img.width, 0, 0, img.width, img.height)

        //Create a Bitmap of the appropriate format.
        val result = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.width, 0, 0, result.width, result.height)
        return result
    }

}
