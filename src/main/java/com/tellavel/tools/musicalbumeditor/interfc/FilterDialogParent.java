/*
 * Callback through which a caller receives a chosen filter mode and search string.
 */
package com.tellavel.tools.musicalbumeditor.interfc;

public interface FilterDialogParent {

	public void setFilter(int mode, String searchString);
}
