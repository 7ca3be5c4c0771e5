/*
 * Rewrites an audio file's leading tag on a background thread. createTags encodes the TagData
 * fields into a new tag header with its frames. createFile then writes that header to a temp file,
 * followed by the original audio without any existing tag, and copies the temp file over the
 * source. Before that, doInBackground copies the source to private storage and records its path
 * and album id in shared preferences. When the rescan flag is set, the art is also saved under the
 * temp folder and registered as album art in the media store.
 */
package com.tellavel.tools.musicalbumeditor.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.tellavel.tools.musicalbumeditor.other.Encoder;
import com.tellavel.tools.musicalbumeditor.other.TagData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class TagCreatorTask extends AsyncTask<String, Integer, Boolean> {
	private TagCreatorParent parent;
	private TagData data;
	/**
	 * Working folder at the external storage root; it holds the temp output file and the
	 * albumthumbs subfolder.
	 */
	private String tempDir;
	private Context context;
	/**
	 * Read by createTags after encoding; when true, rescanArt runs before the file is rewritten.
	 */
	private boolean isRescanArtNeeded;
	public TagCreatorTask(TagCreatorParent parent, TagData data, boolean isRescanArtNeeded) {
		this.parent = parent;
		this.data = data;
		tempDir = Environment.getExternalStorageDirectory() + File.separator + Encoder.TEMP_DIR;
		// The Context is fetched once here, so getContext must already return a usable value when
		// the task is built.
		context = parent.getContext();
		this.isRescanArtNeeded = isRescanArtNeeded;
	}
	/**
	 * Replaces the data that createTags reads in the background, so it matters only before that
	 * read happens.
	 */
	public void setTagData(TagData data) {
		this.data = data;
	}
	private void rescanArt(String currentFilePath, byte[] art, String album) {
		Uri uriMusic = MediaStore.Audio.Media.getContentUri("external");
		String[] projection = new String[]{
	            MediaStore.Audio.Media.TITLE,
	            MediaStore.Audio.Media.ALBUM_ID,
	    };
		ContentResolver resolver = context.getContentResolver();
		// The path is used as a LIKE pattern, so '%' or '_' in it act as wildcards; only the first
		// matching row's album id is used.
		Cursor c = resolver.query(uriMusic,
				projection,
				MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{currentFilePath}, null);
		int albumId = 0;
		// When no media row matches, nothing is written and the album art is left as it was.
		if (c!=null && c.moveToFirst()) {
			albumId = c.getInt(c.getColumnIndex(projection[1]));
			c.close();
			String albumPath = tempDir + "/albumthumbs/" + album;
			Log.i("Beka","Album path: " + albumPath);			
			// The canonical-path check rejects album names such as "../x" that would resolve
			// outside albumthumbs.
			if (!isInsideFolder(new File(tempDir + "/albumthumbs"), new File(albumPath))) {
				Log.e("Beka", "Album path outside album thumbs folder: " + albumPath);
				return;
			}
			ensureFileExists(albumPath);

			try {
				// FileOutputStream truncates any existing thumbnail, so the file holds only the
				// new art bytes.
				OutputStream fos = new FileOutputStream(albumPath);
				fos.write(art);
		        fos.flush();
		        fos.close();		
		        ContentValues values = new ContentValues();
		        values.put("_data", albumPath);
		        Uri uri = Uri.parse("content://media/external/audio/albumart");
		        // Points the album-art row for this id at the new file; zero updated rows means no
		        // row exists yet, so one is inserted with the album id.
		        int result = resolver.update(ContentUris.withAppendedId(uri, albumId),
		        		values, null, null); 
		        Log.i("Beka", "Update album art result: " + result);
		        if (result==0) {
		        	values.put("album_id", albumId);
		        	Uri uriAlbum = resolver.insert(uri, values);
		        	if (uriAlbum!=null) {
		        		Log.i("Beka", "Insert new album is successful");
		        	}
		        }
			} catch (Exception ex) {
				Log.e("Beka", "Exception e: " + ex.getMessage());
			}					
		} else if (c != null) {
			c.close();
		}
	}
	/**
	 * Appending the separator keeps a sibling such as "albumthumbsX" from matching; e.g. the base
	 * /d/albumthumbs/ accepts /d/albumthumbs/Y but not /d/albumthumbsX/Y. An IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * Creates an empty file and its parent folders unless the file already exists. The path needs
	 * an existing top-level folder: for "/sdcard/a/b" the search from index 1 finds the slash at
	 * 7, so "/sdcard" must exist. A path with no second slash returns false, and creation errors
	 * are logged and return false.
	 */
	private static boolean ensureFileExists(String file_name) {
		File fd = new File( file_name );
		if( fd.exists() ) {
			return true;
		}

		int slash = file_name.indexOf( '/', 1 );
		if( slash < 1 ) {
			return false;
		}
		String sdcard = file_name.substring( 0, slash );
		if( !(new File(sdcard)).exists() ) {
			return false;
		}
		fd.getParentFile().mkdirs();
		try {
			return fd.createNewFile();
		} catch( IOException e ) {
			Log.e( "Beka", "File creation failed", e );
		}
		return false;
	}
	/**
	 * Copies the whole source into app-private backup.dat, replacing any earlier backup, then
	 * stores the path and data.albumId in shared preferences. Any failure sets both keys to "" and
	 * -1 and returns false.
	 */
	private boolean createBackup(String filePath) {
		SharedPreferences sp = context.getSharedPreferences("com.tellavel.tools.musicalbumeditor", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		try (FileOutputStream output = context.openFileOutput("backup.dat", Context.MODE_PRIVATE);
				InputStream input = new FileInputStream(new File(filePath))) {
			byte[] bytes = new byte[10000];
			int read=0;
			// read returns -1 at end of file, which ends the loop.
			while ((read=input.read(bytes)) > 0) {
				output.write(bytes, 0, read);
			}
			editor.putString("FILENAME", filePath);
			editor.putInt("PREV_ALBUM", data.albumId);
			editor.commit();				
			Log.i("Beka","Backup created: " + filePath);
			return true;
		} catch (Exception ex) {
			editor.putString("FILENAME", "");
			editor.putInt("PREV_ALBUM", -1);
			editor.commit();
		}
		return false;
	}
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			createBackup(params[0]);
			return createTags(params[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
		
	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}

	@Override
    protected void onPostExecute(Boolean result) {
		// The filename argument is always the empty string here.
		parent.reportDone(result, "");
    }
	/**
	 * Works in two passes: the first encodes each non-null field and sums the tag size, and the
	 * second fills an array of exactly that size. Each frame costs 11 bytes beyond its content (4
	 * id, 4 size, 2 flags, 1 encoding), which matches putTag; e.g. a plain title "Hi" adds 11 + 2
	 * = 13. A field's unicode flag is only ever raised here, on the caller's own TagData.
	 */
	private boolean createTags(String filePath) throws Exception {
		byte[] bytesTitle = null;
		byte[] bytesArtist = null;
		byte[] bytesAlbum = null;
		byte[] bytesYear = null;
		byte[] bytesGenre = null;
		byte[] bytesArt = null;
		int totalLength = 0;
		if (data.title!=null) {
			totalLength += 11;
			if (!data.isUnicode.title) {
				data.isUnicode.title = Encoder.isUnicode(data.title);
			}
			bytesTitle = Encoder.stringToBytes(data.title, data.isUnicode.title);
			if (bytesTitle!=null) {
				totalLength += bytesTitle.length;
			}
		}
		if (data.artist!=null) {
			totalLength += 11;
			if (!data.isUnicode.artist) {
				data.isUnicode.artist = Encoder.isUnicode(data.artist);
			}
			bytesArtist = Encoder.stringToBytes(data.artist, data.isUnicode.artist);
			if (bytesArtist!=null) {
				totalLength += bytesArtist.length;
			}
		}
		if (data.album!=null) {
			totalLength += 11;
			if (!data.isUnicode.album) {
				data.isUnicode.album = Encoder.isUnicode(data.album);
			}
			bytesAlbum = Encoder.stringToBytes(data.album, data.isUnicode.album);
			if (bytesAlbum!=null) {
				totalLength += bytesAlbum.length;
			}
		}
		if (data.year!=null) {
			totalLength += 11;
			if (!data.isUnicode.year) {
				data.isUnicode.year = Encoder.isUnicode(data.year);
			}
			bytesYear = Encoder.stringToBytes(data.year, data.isUnicode.year);
			if (bytesYear!=null) {
				totalLength += bytesYear.length;
			}
		}
		if (data.genre!=null) {
			totalLength += 11;
			if (!data.isUnicode.genre) {
				data.isUnicode.genre = Encoder.isUnicode(data.genre);
			}
			bytesGenre = Encoder.stringToBytes(data.genre, data.isUnicode.genre);
			if (bytesGenre!=null) {
				totalLength += bytesGenre.length;
			}
		}
		// Art has no encoding choice: its frame content is the fixed prefix bytes plus a JPEG
		// re-encoded from the bitmap.
		if (data.art!=null) {
			totalLength += 11;
			totalLength += Encoder.APIC_MIME.length;
			bytesArt = getBytesFromBitmap(data.art);
			totalLength += bytesArt.length;
		}
		// Frames kept from the old tag are copied unchanged, so their length also counts toward
		// the size.
		totalLength += data.otherTagsLen;
		// The extra 10 bytes are the tag header: six constant bytes and four size bytes.
		byte[] header = new byte[totalLength + 10];
		int counter = 0;
		for (int i=0;i<Encoder.ID3v2_3_0_HEADER.length;i++) {
			header[i]= Encoder.ID3v2_3_0_HEADER[i];
		}
		counter+=Encoder.ID3v2_3_0_HEADER.length;
		// Tag size as a synchsafe integer (7 bits per byte)
		header[counter++]= (byte) ((totalLength>>21) & 0x7F);
		header[counter++]= (byte) ((totalLength>>14) & 0x7F);
		header[counter++]= (byte) ((totalLength>>7) & 0x7F);
		header[counter++]= (byte) (totalLength & 0x7F);
		// Frames are written as title, artist, album, year, genre, kept frames, then picture. Each
		// uses the same charset choice as the first pass, so the lengths agree with totalLength.
		if (data.title!=null) {		
			try {
				if (data.isUnicode.title) {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_TITLE], data.title.getBytes("UTF-16"), true);
				} else {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_TITLE], data.title.getBytes(), data.isUnicode.title);
				}				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (data.artist!=null) {
			try {
				if (data.isUnicode.artist) {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_ARTIST], data.artist.getBytes("UTF-16"), true);
				} else {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_ARTIST], data.artist.getBytes(), data.isUnicode.artist);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (data.album!=null) {
			try {
				if (data.isUnicode.album) {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_ALBUM], data.album.getBytes("UTF-16"), true);
				} else {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_ALBUM], data.album.getBytes(), data.isUnicode.album);
				}				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (data.year!=null) {
			try {
				if (data.isUnicode.year) {				
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_YEAR], data.year.getBytes("UTF-16"), true);
				} else {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_YEAR], data.year.getBytes(), data.isUnicode.year);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (data.genre!=null) {
			try {			
				if (data.isUnicode.genre) {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_GENRE], data.genre.getBytes("UTF-16"), true);
				} else {
					counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_GENRE], data.genre.getBytes(), data.isUnicode.genre);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// otherTags must hold at least otherTagsLen bytes, or arraycopy throws.
		if (data.otherTagsLen>0) {
			System.arraycopy(data.otherTags, 0, header, counter, data.otherTagsLen);
			counter+=data.otherTagsLen;
		}
		if (data.art!=null) {			
			ByteBuffer buffer = ByteBuffer.allocate(Encoder.APIC_MIME.length + bytesArt.length);
		    buffer.put(Encoder.APIC_MIME);
		    buffer.put(bytesArt);
			// The picture frame is always written with encoding byte 0, whatever the text fields
			// use.
			counter = putTag(header, counter, Encoder.TAGS[Encoder.TAG_PICTURE], buffer.array(), false);
			buffer.clear();
		}
		// This runs before the audio file is rewritten; bytesArt is null here when there is no
		// art.
		if (isRescanArtNeeded) {
			rescanArt(filePath, bytesArt, data.album);
		}		
		return createFile(header, header.length, filePath);		
	}

	/**
	 * Takes effect only if set before createTags reads the flag.
	 */
	public void setRescanArt(boolean isRescanArt) {
		isRescanArtNeeded = isRescanArt;
	}
	/**
	 * Builds the new file as the temp file in tempDir: the new tag first, then the source with any
	 * leading tag removed. Only after a full copy is the source deleted and the temp file copied
	 * back to the same path. A cancel before that returns false and leaves the source in place,
	 * and the temp file stays in tempDir in either case.
	 */
	private boolean createFile(byte[] data, int len, String filePath) throws Exception {
		int read = 0;
		File f = new File(tempDir);
		if (!f.exists()) {
			f.mkdirs();
		}
		else if (f.isFile()) {
			f.mkdirs();
		}
		File outputFile = new File(tempDir, Encoder.TEMP_FILE);
		if (outputFile.exists()) {
			outputFile.delete();
		}
		outputFile.createNewFile();
		OutputStream outputStream = new FileOutputStream(outputFile);
		outputStream.write(data,0,len);
		InputStream inputStream = new FileInputStream(new File(filePath));
		byte[] bytes = new byte[1024];
		// These five bytes are the three marker bytes and two version bytes; a flags byte and four
		// size bytes follow, ten bytes in all.
		read = inputStream.read(bytes,0,5);
		int IdLen = 0;
		if (bytes[0] != (byte)'I' || bytes[1] != (byte)'D' || bytes[2] != (byte)'3') {
			IdLen = 0;
			// No tag: these first bytes are audio and are kept
			if (read > 0) outputStream.write(bytes, 0, read);
		} else {
			// Skip the flags byte, then read the synchsafe size of the existing tag
			inputStream.skip(1);
			inputStream.read(bytes,0,4);
			// E.g. size bytes 00 00 02 2C give 2*128 + 44 = 300, the tag body length after the
			// 10-byte header, which the skip below passes over.
			IdLen += bytes[3] & 0xff;
			IdLen += 128*(bytes[2] & 0xff);
			IdLen += 16384*(bytes[1] & 0xff);
			IdLen += 2097152*(bytes[0] & 0xff);
		}
		if (IdLen > 0) {
			inputStream.skip(IdLen);
		}
		while((read = inputStream.read(bytes))>0) {
			outputStream.write(bytes, 0, read);
			// Cancellation is checked after each 1 KB chunk, so a large copy can stop early.
			if (isCancelled()) break;
		}
		outputStream.flush();
		outputStream.close();
		inputStream.close();
		if (isCancelled()) return false;
		File sourceFile = new File(filePath);
		if (sourceFile.exists()) {
			boolean isDeleted = sourceFile.delete();
			Log.i("Beka","Delete Res: " + isDeleted);
		}
		// Splitting at the last '/' and joining again gives the same path as filePath.
		int n = filePath.lastIndexOf("/") + 1;
		String folder = filePath.substring(0,n);
		String fileName = filePath.substring(n);
		sourceFile = new File(folder, fileName);
		return moveFile(outputFile,sourceFile);
	}
	private boolean alterDocument(Uri uri) {
		try {
			ContentResolver resolver = context.getContentResolver();
			ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w");
			FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
			String textContent = "Overwritten by MyCloud at " + System.currentTimeMillis() + "\n";
			fileOutputStream.write(textContent.getBytes());
			fileOutputStream.close();
			pfd.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Copies in to out byte for byte, truncating out first, and does not delete in. Returns true
	 * after a full copy, or false with the message logged on any exception.
	 */
	private boolean moveFile(File in, File out) {
	    try (InputStream fis = new FileInputStream(in);
	            OutputStream fos = new FileOutputStream(out)) {

	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = fis.read(buf)) != -1) {
	            fos.write(buf, 0, len);
	        }
	        fos.flush();

	        return true;

	    } catch (FileNotFoundException ex) {
	        Log.e("tag", ex.getMessage());

	    } catch (Exception e) {
	        Log.e("tag", e.getMessage());
	    }
	    return false;
	}	
	/**
	 * Writes one frame at counter and returns the offset just after it. The size is a plain 32-bit
	 * big-endian count of the encoding byte plus content, unlike the 7-bit tag size; e.g. "Hi"
	 * gives 00 00 00 03 and a 13-byte frame. header must already have room for the whole frame.
	 */
	private int putTag(byte[] header, int counter, String tagId, byte[] content, boolean isUnicode) {
		System.arraycopy(tagId.getBytes(), 0, header, counter, tagId.length());
		counter += tagId.length();
		int iSize = 1 + content.length;
		header[counter++]= (byte) ((iSize>>24) & 0xFF);
		header[counter++]= (byte) ((iSize>>16) & 0xFF);
		header[counter++]= (byte) ((iSize>>8) & 0xFF);
		header[counter++]= (byte) (iSize & 0xFF);
		header[counter++]= 0;
		header[counter++]= 0;
		// Encoding byte 1 marks UTF-16 content with a byte-order mark, as produced by
		// getBytes("UTF-16"); 0 marks single-byte text.
		if (isUnicode) header[counter++]= 1;
		else header[counter++]= 0;
		System.arraycopy(content, 0, header, counter , content.length);
		counter += content.length;
		return counter;
	}
	/**
	 * Encodes as JPEG at quality 70, so the art is compressed again each time a tag is written.
	 */
	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
		return stream.toByteArray();
	}
}
