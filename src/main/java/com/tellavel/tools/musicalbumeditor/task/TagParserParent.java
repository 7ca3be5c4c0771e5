/*
 * Callback interface with one method that receives a TagData result.
 */
package com.tellavel.tools.musicalbumeditor.task;

import com.tellavel.tools.musicalbumeditor.other.TagData;

public interface TagParserParent {
	public void reportDone(TagData data);
}
