/*
 * Per-field flags, all false by default, that mark which tag fields are written as UTF-16.
 */
package com.tellavel.tools.musicalbumeditor.other;

public class IsUnicode {
	public boolean title = false;
	public boolean artist = false;
	public boolean album = false;
	public boolean genre = false;
	public boolean year = false;
	public boolean art = false;
}
