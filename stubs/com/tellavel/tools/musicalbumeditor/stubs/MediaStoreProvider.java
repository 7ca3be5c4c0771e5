/*
 * Stand-in for the device's media store (content://media/...), a host part that Robolectric lacks.
 * A small SQLite-backed ContentProvider serving the rows the app asks for: audio files, the albums
 * derived from them, album art paths and gallery images. Not part of the app.
 */
package com.tellavel.tools.musicalbumeditor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
						+ " album TEXT, album_id INTEGER, year TEXT, duration INTEGER DEFAULT 0, mime_type TEXT,"
						+ " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
						+ " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
				db.execSQL("CREATE VIEW albums AS SELECT audio.album_id AS _id, album, artist,"
						+ " COUNT(*) AS numsongs, albumart._data AS album_art FROM audio"
						+ " LEFT JOIN albumart ON albumart.album_id = audio.album_id GROUP BY audio.album_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** The table of content://media/external/{audio/media, audio/albums, audio/albumart, images/media}. */
	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		String kind = s.size() > 2 ? s.get(1) + "/" + s.get(2) : "";
		switch (kind) {
			case "audio/media": return "audio";
			case "audio/albums": return "albums";
			case "audio/albumart": return "albumart";
			case "images/media": return "images";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** Adds the row id of a URI such as .../audio/media/7 to the selection. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 4) return selection;
		String key = table(uri).equals("albumart") ? "album_id" : "_id";
		String byId = key + " = " + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	/** A new audio row without album_id joins the album of the same name, or starts a new one. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table.equals("audio") && !values.containsKey("album_id")) {
			String album = values.getAsString("album");
			long id = DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT album_id FROM audio WHERE album = ?),"
					+ " (SELECT IFNULL(MAX(album_id), 0) + 1 FROM audio))", new String[]{album == null ? "" : album});
			values.put("album_id", id);
		}
		long row = db.insert(table, null, values);
		return row < 0 ? null : ContentUris.withAppendedId(uri, row);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
