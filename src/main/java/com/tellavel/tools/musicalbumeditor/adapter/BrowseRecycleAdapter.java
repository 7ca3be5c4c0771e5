/*
 * Lists a folder for a file browser as cards: browseTo reads a directory through BrowseFilter,
 * adds a "..." row pointing to the parent, then subfolders and, unless onlyFolder is set, files
 * ending in .mp3, .m4a or .aac, and sorts them with folders ahead of files. rows is the displayed
 * list and completeRows the snapshot that the name filter searches and restores from. The
 * constructor leaves rows empty, so nothing shows until browseTo runs, and browseTo does not
 * notify the view itself. Clicks pass the bound position and the card to the listener; getRow maps
 * that position back into rows.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellavel.tools.musicalbumeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class BrowseRecycleAdapter extends RecyclerView.Adapter<BrowseRecycleAdapter.BrowseRecycleHolder>
		implements Filterable {

	public static interface BrowseOnClickListener {
		public void onClick(int index, View v);
	}

	/**
	 * Displayed rows; replaced by browseTo and refilled in place by the filter.
	 */
	List<BrowseRow> rows;
	List<BrowseRow> completeRows;
	protected BrowseOnClickListener listener;
	protected Context context;
	protected String currentFolder;
	/**
	 * When true, browseTo skips the file pass and lists only folders.
	 */
	public boolean onlyFolder = false;

	public class BrowseRecycleHolder extends RecyclerView.ViewHolder{
		public CardView card;
		public ImageView icon;
		public TextView text;

		public BrowseRecycleHolder(View v) {
			super(v);
			card = (CardView)v.findViewById(R.id.card_row);
			icon = (ImageView)v.findViewById(R.id.icon);
			text = (TextView)v.findViewById(R.id.text);
		}

	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// performFiltering always returns a new list, so clearing rows does not empty the
				// source being copied.
				rows.clear();
				for (BrowseRow row:(List<BrowseRow>)results.values) {
					rows.add(row);
				}
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				constraint = constraint == null ? null : constraint.toString().toLowerCase();
				FilterResults results = new FilterResults();
				if (constraint != null && constraint.toString().length() > 0) {
					List<BrowseRow> foundFiles = new ArrayList<BrowseRow>();
					for (BrowseRow row:completeRows) {
						// Case-insensitive substring match on the row name; a null or empty
						// constraint returns a copy of completeRows instead.
						if (row.getName().toLowerCase().contains(constraint)) {
							foundFiles.add(row);
						}
					}

					results.values = foundFiles;
					results.count = foundFiles.size();
				} else {
					List<BrowseRow> res = new ArrayList<BrowseRow>(completeRows);
					results.values = res;
					results.count = res.size();
				}
				return results;
			}
		};
	}
	
	public BrowseRecycleAdapter(Context context, boolean onlyDirs){
		this.context = context;
		rows = new Vector<BrowseRow>();
		onlyFolder = onlyDirs;
	}

	public void setListener(BrowseOnClickListener l) {
		listener = l;
	}

	@Override
	public BrowseRecycleHolder onCreateViewHolder(ViewGroup vg, int i) {
		View v = LayoutInflater.from(vg.getContext())
				.inflate(R.layout.rrow, vg, false);
		BrowseRecycleHolder vh = new BrowseRecycleHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(final BrowseRecycleHolder vh, int i) {
		BrowseRow row = rows.get(i);
		if (row.getType() == BrowseRow.DIR) {
			// Only a row at position 0 named "..." gets the up-folder icon; every other folder row
			// gets the plain folder icon.
			if (i == 0 && row.getName().compareTo("...") == 0) {
				vh.icon.setImageResource(R.drawable.folder_up_icon);
			} else {
				vh.icon.setImageResource(R.drawable.folder_icon);
			}
		} else {
			vh.icon.setImageResource(R.drawable.icon_music);
		}
		vh.text.setText(row.getName());
		// The tag carries the bind-time position, which the click handler reports along with the
		// card view.
		vh.card.setTag(i);
		vh.card.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick((Integer)v.getTag(), v);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	public BrowseRow getRow(int i) {
		return rows.get(i);
	}

	public boolean browseTo(String dir) {
		// Mode -1 makes BrowseFilter accept every entry, so this lists the whole folder.
		return browseTo(dir, -1, "");
	}

	public boolean browseTo(String dir, int mode, String searchString) {
		File f = new File(dir);

		// Rows are cleared before any check, so when dir is not a directory rows ends up holding
		// at most the parent row and currentFolder keeps its old value.
		rows.clear();

		// The root has no parent, so it gets no "..." row; for "/sdcard/Music" the row gets
		// "/sdcard", while child rows get the listed folder's path.
		if (dir.compareTo("/") != 0) {
			BrowseRow pRow = new BrowseRow(BrowseRow.DIR, "...", f.getParent());
			rows.add(pRow);
		}

		if (f.isDirectory()) {
			// The search filter applies to folders as well as files, so a search narrows both.
			File[] fs = f.listFiles(new BrowseFilter(mode, searchString));
			// listFiles gives null when the folder cannot be read; the method then returns false
			// before the sort, the snapshot and the currentFolder update.
			if (fs == null)
				return false;
			// Folders are added in their own pass before any file, which sortVectorByAlphabet
			// relies on to find where folders end.
			for (int i=0; i<fs.length; i++) {
				if (fs[i].isDirectory()) {
					BrowseRow row = new BrowseRow(BrowseRow.DIR, fs[i].getName(), f.getAbsolutePath());
					rows.add(row);
				}
			}
			if (!onlyFolder)
			for (int i=0; i<fs.length; i++) {
				if (fs[i].isFile()) {
					String fileName = fs[i].getName();
					// The extension runs from the last dot, so "live.set.mp3" gives ".mp3"; names
					// without a dot are skipped, and the comparison ignores case, so ".MP3" is
					// accepted.
					int pos = fileName.lastIndexOf('.');
					if (pos == -1) continue;
					String fileExt = fileName.substring(pos);
					if (fileExt.compareToIgnoreCase(".mp3")==0) {
						BrowseRow row = new BrowseRow(BrowseRow.FILE, fs[i].getName(), f.getAbsolutePath());
						rows.add(row);
					} else if (fileExt.compareToIgnoreCase(".m4a") ==0 || fileExt.compareToIgnoreCase(".aac")==0) {
						BrowseRow row = new BrowseRow(BrowseRow.FILE, fs[i].getName(), f.getAbsolutePath());
						rows.add(row);
					}
				}
			}
			// rows is replaced by the new ArrayList the sort returns.
			rows = sortVectorByAlphabet(rows);
			currentFolder = dir;
		}
		// Snapshot for the filter, taken after sorting so a cleared search shows the same order.
		completeRows = new ArrayList<BrowseRow>(rows);
		return true;
	}

	public String getCurrentFolder(){
		return currentFolder;
	}

	// Sorts folders and files separately by name, folders first
	private List<BrowseRow> sortVectorByAlphabet(List<BrowseRow> vrows) {
		// Insertion sort: each row goes in front of the first placed name that compares greater
		// ignoring case, or at the end. Since '.' sorts below digits and letters, "..." lands
		// ahead of folders such as "Music" or "2019".
		List<BrowseRow> rrows = new ArrayList<BrowseRow>();
		int i = vrows.size();
		// Stops at the first FILE row, so i ends up as the folder count, or the list size when
		// there are no files.
		for (i=0; i<vrows.size(); i++) {
			if (vrows.get(i).getType() == BrowseRow.FILE) break;
		}
		for (int j=0; j<i; j++) {
			BrowseRow r = vrows.get(j);
			// index starts at j, which equals rrows.size() here, so a row that is not inserted
			// gets appended; with [A, c] placed, "b" goes in at 1 and "d" is appended.
			int index = j;
			for (int k=0; k<rrows.size(); k++) {
				String str = rrows.get(k).getName();
				if (r.getName().compareToIgnoreCase(str) < 0) {
					rrows.add(k, r);
					index = k;
					break;
				}
			}
			if (index >= rrows.size())
				rrows.add(r);
		}
		for (int j=i; j<vrows.size(); j++) {
			BrowseRow r = vrows.get(j);
			int index = j;
			// k starts at i, so files are compared only with already placed files and never move
			// ahead of folders.
			for (int k=i; k<rrows.size(); k++) {
				String str = rrows.get(k).getName();
				if (r.getName().compareToIgnoreCase(str) < 0) {
					rrows.add(k, r);
					index = k;
					break;
				}
			}
			if (index >= rrows.size())
				rrows.add(r);
		}
		return rrows;
	}
}
