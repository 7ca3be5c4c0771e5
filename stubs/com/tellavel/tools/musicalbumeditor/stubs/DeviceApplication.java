/*
 * Stand-in for the device around the app under Robolectric: the Application that robolectric.properties
 * names, so that every run has the media store stand-in registered for the authority "media".
 * Not part of the app, which has no Application class of its own.
 */
package com.tellavel.tools.musicalbumeditor.stubs;

import android.app.Application;

import org.robolectric.Robolectric;

public class DeviceApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}
}
