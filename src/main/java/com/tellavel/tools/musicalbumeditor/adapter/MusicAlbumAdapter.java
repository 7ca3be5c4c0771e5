/*
 * Builds the track list of one album from the media store audio table and renders it as rows for a
 * list view. The constructor runs the query once; getCount, getRow and getView all read the
 * resulting rows vector rather than the ArrayAdapter's own storage. Rows without a MIME type, rows
 * flagged as ringtone, notification or alarm, and rows repeating the previously kept file path are
 * left out. getArtPath looks up cover art for a file path through two queries, first the track's
 * album id, then that album's art path.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavel.tools.musicalbumeditor.R;

import java.util.Vector;

/**
 * Lists the music tracks of one album, sorted by title. The third constructor argument is the
 * album id.
 */
public class MusicAlbumAdapter extends ArrayAdapter<Object>{

	/**
	 * getView casts this to Activity to get its inflater, so it must be an Activity.
	 */
	Context context;
	Vector<MusicRow> rows;
	public MusicAlbumAdapter(Context context, int resource, int albumId) {
		// No list is passed to the superclass, so its own storage stays empty; getCount is
		// overridden to report rows instead.
		super(context, resource);
		this.context = context;
		initRows(albumId);
	}

	
	private void initRows(int album_id) {
		rows = new Vector<MusicRow>();
		
		// The album id is bound to the "album_id=?" selection rather than concatenated into it.
		String[] selectionArg = {Integer.toString(album_id)};
		// A null projection returns all columns, so each needed column index is looked up by name
		// below.
		Cursor c = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI
				, null, "album_id=?", selectionArg, MediaStore.Audio.Media.TITLE);
		if (c != null) {
			int col_data = c.getColumnIndex(Media.DATA);
			int col_title = c.getColumnIndex(Media.TITLE);
			int col_artist = c.getColumnIndex(Media.ARTIST);
			int col_mime = c.getColumnIndex(Media.MIME_TYPE);
			int col_duration = c.getColumnIndex(Media.DURATION);
			int col_album = c.getColumnIndex(Media.ALBUM);
			int col_is_ringtone = c.getColumnIndex(Media.IS_RINGTONE);
			int col_is_notification = c.getColumnIndex(Media.IS_NOTIFICATION);
			int col_is_alarm = c.getColumnIndex(Media.IS_ALARM);
			// Path of the last kept track; a row is skipped when its path equals this, so only
			// repeats that come right after a kept row are dropped.
			String lastdata = "";
			if(c.getCount() > 0) {
				c.moveToFirst();
				do{
					int type = MusicRow.TYPE_MUSIC;

					// continue in a do-while jumps to the while condition, so moveToNext still
					// runs and the loop advances.
					if (c.getString(col_mime) == null)
						continue;
					// Flags are checked in the order ringtone, notification, alarm, and the first
					// one set decides the type. Only music rows are added to the list.
					if (c.getInt(col_is_ringtone)==1) {
						type = MusicRow.TYPE_RINGTONE;
					} else
						if (c.getInt(col_is_notification)==1) {
							type = MusicRow.TYPE_NOTIFICATION;
						} else
							if (c.getInt(col_is_alarm)==1) {
								type = MusicRow.TYPE_ALARM;
							}
					if (type == MusicRow.TYPE_MUSIC) {
						String data = c.getString(col_data);
						// Rows without a path are skipped; for two consecutive rows with
						// "/music/a.mp3", only the first is kept.
						if (data == null || data.compareTo(lastdata)==0) continue;
						lastdata = data;
						MusicRow row = new MusicRow(
								c.getString(col_data)
								, c.getString(col_title)
								, c.getString(col_artist)
								, c.getInt(col_duration)
								, type
								);
						row.setAlbum(c.getString(col_album));
						rows.add(row);
					}
				}while(c.moveToNext());
			}
			c.close();
		}
	}
	@Override
	public int getCount() {
		return rows.size();
	}

	public MusicRow getRow(int i) {
		return rows.elementAt(i);
	}
	
	@SuppressLint("InflateParams") 
	@Override
	public View getView(int i, View contentView, ViewGroup parent) {
		MusicRow m = rows.elementAt(i);
		View v = contentView;
		// A view is inflated and its ViewHolder attached only when no reusable view is passed in;
		// otherwise the existing holder is reused.
		if (contentView == null) {
			LayoutInflater li = ((Activity) context).getLayoutInflater();
			v = li.inflate(R.layout.music_row, null);
			ViewHolder h = new ViewHolder();
			h.title = (TextView)v.findViewById(R.id.text_mrow_title);
			h.artist = (TextView)v.findViewById(R.id.text_mrow_artist);
			h.album = (TextView)v.findViewById(R.id.text_mrow_album);
			h.icon = (ImageView)v.findViewById(R.id.img_mrow_icon);
			v.setTag(h);
		}
		((ViewHolder)v.getTag()).position = i;
		v.setBackgroundColor(Color.BLACK);
		ViewHolder h = (ViewHolder)v.getTag(); 
		h.title.setText(m.getTitle());
		h.artist.setText(m.getArtist());
		h.album.setText(m.getAlbum());
		// Visibility is set on every call because reused views may carry settings from an earlier
		// row.
		h.artist.setVisibility(View.VISIBLE);
		h.album.setVisibility(View.GONE);
		// Colors the title by type; initRows only keeps music rows, so rows it builds reach the
		// default branch.
		switch(m.getType()) {
		case MusicRow.TYPE_ALARM:
			h.title.setTextColor(context.getResources().getColor(R.color.is_alarm));
			break;
		case MusicRow.TYPE_RINGTONE:
			h.title.setTextColor(context.getResources().getColor(R.color.is_ringtone));
			break;
		case MusicRow.TYPE_NOTIFICATION:
			h.title.setTextColor(context.getResources().getColor(R.color.is_notifications));
			break;
		default:
			h.title.setTextColor(context.getResources().getColor(R.color.is_music));
		}
		// Icon hidden and background made transparent on each bind, again because views are
		// reused.
		h.icon.setVisibility(View.GONE);
		v.setBackgroundColor(Color.TRANSPARENT);

		Log.i("AlbumEditor", "Num songs: " + rows.size());

		return v;
	}
	
	public void recycleIcon(int i) {
		// Ignores indexes at or beyond the row count.
		if (rows.size() > i)
			rows.elementAt(i).clearIcon();
	}
	
	private String getArtPath(String data) {
		final String album_id = MediaStore.Audio.Media.ALBUM_ID;

	    final String[] projection = new String[] {
			    album_id
	    };
	    final Uri media = MediaStore.Audio.Media.getContentUri("external");
	    // The path is used as a LIKE pattern, so a path without '%' or '_' matches only itself,
	    // while those characters act as wildcards.
	    final String selection = MediaStore.Audio.Media.DATA + " LIKE ?";

	    ContentResolver mContentResolver = context.getContentResolver();
	    //get the current album_id
	    Cursor songCursor = mContentResolver.query(media, projection, selection, new String[]{data}, null);
	    // Returns null when no track matches the path; otherwise only the first match's album id
	    // is used.
	    if (songCursor != null && songCursor.moveToFirst()) {
	        //save the current_album_id
	        int columnIndex = songCursor.getColumnIndex(projection[0]);
	        int current_album_id = songCursor.getInt(columnIndex);
	        songCursor.close();

	      //get the artwork column
	        Cursor artCursor = mContentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
	        		, new String[]{"_id", "album_art"}
	        		, MediaStore.Audio.Albums._ID + "=?", new String[]{String.valueOf(current_album_id)}
	        		, null);

	        if (artCursor != null) {
	        	if (artCursor.moveToFirst()) {
	        		// Returns the album_art value of that album, which the media store may leave
	        		// null when the album has no art.
	        		return artCursor.getString(artCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
	        	} else
					return null;
	        } else {
	        	return null;
	        }
	    } else {
	    	return null;
	    }
	}
}
