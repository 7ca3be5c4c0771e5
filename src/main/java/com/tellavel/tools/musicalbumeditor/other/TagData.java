/*
 * Holds one file's tag values. When TagCreatorTask writes a tag, it leaves out any null field and
 * copies the first otherTagsLen bytes of otherTags into the tag unchanged.
 */
package com.tellavel.tools.musicalbumeditor.other;

import android.graphics.Bitmap;

public class TagData {
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_ID3v2_3_0 = 1;
	public static final int TYPE_ID3v1 = 2;
	public int type = TYPE_UNKNOWN;
	public long len = 0;
	public String title = null;
	public String artist = null;
	public String album = null;
	public String genre = null;
	public String year = null;
	public Bitmap art = null;
	public int albumId = 0;	
	public IsUnicode isUnicode = new IsUnicode();
	public byte[] otherTags;
	public int otherTagsLen = 0;
}
