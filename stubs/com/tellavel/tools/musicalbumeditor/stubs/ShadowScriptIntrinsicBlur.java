/*
 * Stand-in for RenderScript's blur, a renderer that Robolectric cannot run: its output would stay
 * empty. This shadow copies the input pixels to the output unblurred, so the picture still shows.
 * Listed in robolectric.properties; not part of the app.
 */
package com.tellavel.tools.musicalbumeditor.stubs;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {
	private Allocation input;

	@Implementation
	protected void setInput(Allocation ain) {
		input = ain;
	}

	@Implementation
	protected void forEach(Allocation aout) {
		Bitmap from = ReflectionHelpers.getField(input, "mBitmap");
		Bitmap to = ReflectionHelpers.getField(aout, "mBitmap");
		int[] pixels = new int[from.getWidth() * from.getHeight()];
		from.getPixels(pixels, 0, from.getWidth(), 0, 0, from.getWidth(), from.getHeight());
		to.setPixels(pixels, 0, from.getWidth(), 0, 0, from.getWidth(), from.getHeight());
	}
}
