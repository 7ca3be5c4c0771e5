/*
 * The app's start under Robolectric, which stands for the device here; not a test and not part of
 * the app. It copies the .mp3 files of the folder given as -Dmusic=... to the device's music folder,
 * adds them to the media store stand-in as the device's media scanner would (title, artist, album
 * and year from each file's ID3v2.3 tag, else the file name as title), launches the launcher,
 * optionally shows -Dlist=albums|folders, types -Dsearch=... and taps row -Dtap=N, prints the rows
 * its list shows (and an opened editor's fields) and saves a screenshot to target/start.png. See the README for the command.
 */
package com.tellavel.tools.musicalbumeditor.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tellavel.tools.musicalbumeditor.EditActivity;
import com.tellavel.tools.musicalbumeditor.MainActivity;
import com.tellavel.tools.musicalbumeditor.R;
import com.tellavel.tools.musicalbumeditor.other.TagData;
import com.tellavel.tools.musicalbumeditor.task.TagParserTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		File[] files = new File(System.getProperty("music", ".")).listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
		for (File file : files == null ? new File[0] : files) {
			File copy = new File(music, file.getName());
			Files.copy(file.toPath(), copy.toPath());
			scan(copy);
		}
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String list = System.getProperty("list", "songs");
		if (list.equals("albums")) shadowOf(activity).clickMenuItem(R.id.menu_albums);
		if (list.equals("folders")) shadowOf(activity).clickMenuItem(R.id.menu_folders);
		settle();
		RecyclerView rows = activity.findViewById(R.id.list);
		String search = System.getProperty("search", "");
		if (!search.isEmpty()) {
			((EditText) activity.findViewById(R.id.search)).setText(search);
			for (int i = 0; i < 10; i++) settle();
		}
		print("Rows of the " + list + " list:", rows);
		String tap = System.getProperty("tap", "");
		if (!tap.isEmpty()) {
			rows.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
			settle();
			Intent opened = shadowOf(activity).getNextStartedActivity();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (opened != null) {
				System.out.println("Opened " + opened.getComponent().getShortClassName() + " for " + opened.getStringExtra("PATH"));
				Activity editor = Robolectric.buildActivity(EditActivity.class, opened).setup().get();
				for (int id : new int[]{R.id.textTitle, R.id.textArtist, R.id.textAlbum, R.id.textYear, R.id.textGenre})
					System.out.println("  " + editor.getResources().getResourceEntryName(id) + ": " + ((TextView) editor.findViewById(id)).getText());
				activity = editor;
			}
			else if (dialog != null)
				print("The album's songs:", dialog.getListView().getAdapter());
			else
				print("Rows after the tap:", rows);
		}
		screenshot(activity);
	}

	/** Reads the file's tag with the app's own parser and adds its media store row. */
	private static void scan(File file) {
		final TagData[] tag = new TagData[1];
		new TagParserTask(data -> tag[0] = data != null ? data : new TagData()).execute(file.getPath());
		settle();
		// Unlike the device's media scanner, which also records each file's duration, this row
		// leaves duration at the table default of 0.
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("title", tag[0].title != null ? tag[0].title : file.getName().replaceFirst("\\.[^.]*$", ""));
		values.put("artist", tag[0].artist != null ? tag[0].artist : "<unknown>");
		values.put("album", tag[0].album != null ? tag[0].album : "<unknown>");
		values.put("year", tag[0].year);
		values.put("mime_type", "audio/mpeg");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static void settle() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.idleMainLooper();
	}

	private static void print(String heading, ViewGroup rows) {
		System.out.println(heading);
		for (int i = 0; i < rows.getChildCount(); i++) print(i, rows.getChildAt(i));
	}

	private static void print(String heading, ListAdapter rows) {
		System.out.println(heading);
		for (int i = 0; i < rows.getCount(); i++) print(i, rows.getView(i, null, null));
	}

	private static void print(int i, View row) {
		List<String> texts = new ArrayList<>();
		collectTexts(row, texts);
		System.out.println("  " + i + ": " + String.join(" | ", texts));
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	private static void screenshot(Activity activity) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
