/*
 * Holds one list entry: file path, title, artist, duration, album, an optional cached bitmap and
 * an integer type code. Album starts empty and the icon starts null until `setBitmap` is called.
 * The adapter reads `getType` both by exact match and by comparing against `TYPE_IS_AD`.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import android.graphics.Bitmap;

public class MusicRow {

    public static final int TYPE_MUSIC = 0;
    public static final int TYPE_RINGTONE = 1;
    public static final int TYPE_NOTIFICATION = 2;
    public static final int TYPE_ALARM = 3;
    /**
     * Codes below this value are drawn by the adapter as media rows, so any new media kind must be
     * numbered below 4 and any new special row above it.
     */
    public static final int TYPE_IS_AD = 4;
    public static final int TYPE_IS_UNDO = 5;

    private String filePath;
    private String title;
    private String artist;
    private int duration;
    private String album;

    /**
     * When non-null, this bitmap replaces the album-art lookup during binding. `clearIcon` sets it
     * back to null.
     */
    private Bitmap icon;

    private int type;

    public MusicRow(String filePath, String title, String artist, int duration, int type) {
        this.filePath = filePath;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.type = type;
        album = "";
        icon = null;
    }

    public void setBitmap(Bitmap bitmap) {
        icon = bitmap;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getTitle() {
        return this.title;
    }

    public String getArtist() {
        return this.artist;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getType() {
        return this.type;
    }

    public Bitmap getIcon() {
        return this.icon;
    }


    public void clearIcon() {
        icon = null;
    }
}
