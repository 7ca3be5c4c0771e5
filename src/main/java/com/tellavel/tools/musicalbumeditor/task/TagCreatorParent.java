/*
 * Callback that supplies a Context and receives the task's success flag.
 */
package com.tellavel.tools.musicalbumeditor.task;

import android.content.Context;

public interface TagCreatorParent {
	public Context getContext();
	public void reportDone(boolean result, String filename);
}
