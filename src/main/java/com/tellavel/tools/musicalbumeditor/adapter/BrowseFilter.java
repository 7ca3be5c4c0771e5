/*
 * Accepts files by a case-insensitive name match: mode 0 keeps names that start with the search
 * string, mode 1 keeps names that contain it, and any other mode accepts every entry. Both sides
 * are lowercased with the default locale.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class BrowseFilter implements FileFilter {

	private String searchString;
	private int mode = -1;
	public BrowseFilter(int searchMode, String searchString) {
		this.searchString = searchString.toLowerCase(Locale.getDefault());
		mode = searchMode;
	}

	@Override
	public boolean accept(File pathname) {
		if (mode == 0) {
			if (pathname.getName().toLowerCase(Locale.getDefault()).startsWith(searchString)) {
				return true;
			} else {
				return false;
			}
		} else if (mode == 1) {
			if (pathname.getName().toLowerCase(Locale.getDefault()).contains(searchString)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
