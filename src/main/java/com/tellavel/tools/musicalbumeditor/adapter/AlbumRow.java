/*
 * Holds one album's media store id, name, artist, cover art path and song count; the album adapter
 * fills it and reads the public fields directly.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

public class AlbumRow {
    public int id;
    public String album;
    public String artist;
    public String artPath;
    public int numSongs;

    public AlbumRow(int id, String album, String artist, String artPath, int numSongs) {
        this.id = id;
        this.album = album;
        this.artist = artist;
        this.numSongs = numSongs;
        this.artPath = artPath;
    }
}
