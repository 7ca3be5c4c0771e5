/*
 * Filters files by name, ignoring case: mode 0 keeps names that start with the search string, mode
 * 1 keeps names that contain it, and any other mode keeps every entry.
 */
package com.tellavel.tools.musicalbumeditor.other;

import java.io.File;
import java.io.FileFilter;

public class BrowseFilter implements FileFilter {	
	private String searchString;
	private int mode;
	public BrowseFilter(int mode, String searchString) {		
		// searchString must be non-null, because it is lowercased here.
		this.searchString = searchString.toLowerCase();
		this.mode = mode;
	}
	
	@Override
	public boolean accept(File pathname) {		
		// For example, mode 0 with "ab" accepts "Abba.mp3" but rejects "Fab.mp3".
		if (mode == 0) return (pathname.getName().toLowerCase().startsWith(searchString));
		else if (mode == 1) return (pathname.getName().toLowerCase().contains(searchString));
		return true;
	}
	
}
