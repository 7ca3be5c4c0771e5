/*
 * Loads every album from the device media store into a list sorted by album name, shows each as a
 * card with its title, song count and cover art, and filters that list by album name. The
 * constructor queries once and keeps two lists: completeRows holds every album, while rows is the
 * displayed list that the filter empties and refills in place. Clicks report the position the card
 * was bound at, and that position indexes rows, so getRow with it returns the clicked album in the
 * current filtered view.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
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
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AlbumRecylerAdapter extends RecyclerView.Adapter<AlbumRecylerAdapter.AlbumViewHolder>
implements Filterable {
	/**
	 * Used both for the content resolver query at construction and for Glide image loads while
	 * binding.
	 */
	private Context context;
	private AlbumRecyclerOnClickListener listener;
	/**
	 * Displayed list; publishResults refills this same object, so adapter positions always index
	 * the current filtered view.
	 */
	private List<AlbumRow> rows;
	/**
	 * Full snapshot taken after initRows; filtering always reads from it, so clearing the search
	 * brings every album back.
	 */
	private List<AlbumRow> completeRows;
	
	public class AlbumViewHolder extends RecyclerView.ViewHolder {
		public CardView card;
		public TextView title;
		public ImageView icon;
		public TextView numSongs;
		
		public AlbumViewHolder(View v) {
			super(v);
			card = (CardView)v.findViewById(R.id.card_row);
			title = (TextView)v.findViewById(R.id.text_album_title);
			icon = (ImageView)v.findViewById(R.id.image_album_icon);
			numSongs = (TextView)v.findViewById(R.id.text_album_count);
		}
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Clearing is safe for the loop below because performFiltering always hands back a
				// new ArrayList, never rows itself.
				rows.clear();
				for (AlbumRow row:(List<AlbumRow>)results.values) {
					rows.add(row);
				}
				AlbumRecylerAdapter.this.notifyDataSetChanged();
			}
			

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Both the constraint and the album name are lowercased, so the match ignores
				// case; for example "rock" matches "Rock Anthems".
				constraint = constraint == null ? null : constraint.toString().toLowerCase();
				FilterResults results = new FilterResults();
				// A null or empty constraint takes the else branch and returns a copy of every
				// album.
				if (constraint != null && constraint.toString().length() > 0) {
					List<AlbumRow> foundAlbums = new ArrayList<AlbumRow>();
					for (AlbumRow row:completeRows) {
						if (row.album.toLowerCase().contains(constraint)) {
							foundAlbums.add(row);
						}
					}

					results.values = foundAlbums;
					results.count = foundAlbums.size();
				} else {
					List<AlbumRow> res = new ArrayList<AlbumRow>(completeRows);
					results.values = res;
					results.count = res.size();
				}
				return results;
			}
		};
	}
	
	public interface AlbumRecyclerOnClickListener {
		public void onAlbumRecyclerClicked(int position);
	}
	
	public AlbumRecylerAdapter(Context c, AlbumRecyclerOnClickListener l){
		context = c;
		listener = l;
		initRows();
	}
	
	public AlbumRow getRow(int i) {
		return rows.get(i);
	}
	
	private void initRows() {
		// The order of this projection fixes the cursor indices read below: 0 id, 1 album name, 2
		// artist, 3 art path, 4 song count.
		String[] proj = {
				MediaStore.Audio.Albums._ID,
				MediaStore.Audio.Albums.ALBUM,
				MediaStore.Audio.Albums.ARTIST,
				MediaStore.Audio.Albums.ALBUM_ART,
				MediaStore.Audio.Albums.NUMBER_OF_SONGS
		};
		
		Cursor cur = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
				, proj, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
    	rows = new ArrayList<AlbumRow>();
    	// The count check keeps an empty result from being read; moveToFirst plus do-while then
    	// visits each row exactly once.
    	if(cur.getCount() > 0) {
    		cur.moveToFirst();
			do{
				AlbumRow row = new AlbumRow(cur.getInt(0), cur.getString(1)
						, cur.getString(2), cur.getString(3), cur.getInt(4));
				rows.add(row);
			}while(cur.moveToNext());
    	}
    	cur.close();
    	completeRows = new ArrayList<AlbumRow>(rows);
    }

	@Override
	public AlbumViewHolder onCreateViewHolder(ViewGroup vh, int viewType) {
		View v = LayoutInflater.from(vh.getContext())
				.inflate(R.layout.album_cell, null);
		AlbumViewHolder av = new AlbumViewHolder(v);
		return av;		
	}

	@Override
	public void onBindViewHolder(AlbumViewHolder vh, int i) {
		AlbumRow row = rows.get(i);
		// The tag carries the bind-time position, which the click handler passes on; nothing is
		// reported when no listener was given.
		vh.card.setTag(i);
		vh.card.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAlbumRecyclerClicked((Integer)v.getTag());
				}
			}
		});
		vh.title.setText(row.album);
		vh.numSongs.setText(Integer.toString(row.numSongs) + " songs");
		// Holders are reused, so the placeholder is set first; otherwise a recycled card for an
		// album without art would keep the previous cover.
		vh.icon.setImageResource(R.drawable.blank_cd_small);

		String uri = row.artPath;
		if (uri != null) {
			// artPath is a filesystem path; the prefix turns it into a file URI string that Glide
			// can load.
			uri = "file:///" + uri;
			Glide.with(context).load(Uri.parse(uri)).into(vh.icon);
		}
	}

	@Override
	public int getItemCount() {

		return rows.size();
	}

}
