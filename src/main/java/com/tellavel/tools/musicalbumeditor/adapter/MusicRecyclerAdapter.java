/*
 * Loads audio entries from the device media store that match a search, keeps only MP3/MPEG music
 * rows, and serves them to a RecyclerView as cards. A saved last file name in preferences adds an
 * undo row at the top. The constructor fills `rows` and then snapshots it into `completeRows`. The
 * filter rebuilds `rows` in place from that snapshot. Binding colours each card by row type and
 * loads album art lazily through two further queries and Glide. A click on a card reports the
 * position stored in its tag to the optional listener.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

public class MusicRecyclerAdapter extends RecyclerView.Adapter<MusicRecyclerAdapter.MusicRecyclerHolder> implements Filterable {

    private Context _context;
    /**
     * `rows` is what the list shows and what positions index into. `completeRows` is a copy taken
     * once at the end of `initRows` and is only read afterwards, so filtering can always return to
     * the full set.
     */
    private List<MusicRow> rows, completeRows;

    /**
     * May be null, in which case card clicks do nothing.
     */
    private MusicRecyclerOnClickListener listener;

    public interface MusicRecyclerOnClickListener {
        /**
         * Receives the position `rows` had when the card was bound, so it indexes the filtered
         * list; resolve it with `getRow`.
         */
        void onMusicRecyclerClicked(int position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Matching is case-insensitive: both the constraint and the title or artist are
                // lowercased before a substring test. For example, "QUEEN" becomes "queen" and
                // matches the artist "Queen".
                constraint = constraint == null ? null : constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();
                // A null or empty constraint takes the else branch and restores every row,
                // including the undo row.
                if (constraint != null && constraint.toString().length() > 0) {
                    List<MusicRow> filteredItems = new ArrayList<>();

                    for (MusicRow row : completeRows) {

                        // Only title and artist are searched here, not album. The undo row can
                        // also match, because its artist field holds the saved file name.
                        if (row.getTitle().toLowerCase().contains(constraint) || row.getArtist().toLowerCase().contains(constraint))
                            filteredItems.add(row);
                    }
                    result.values = filteredItems;
                    result.count = filteredItems.size();
                } else {
                    // A fresh list is needed because `publishResults` clears `rows` before
                    // copying. If `results.values` were `rows` itself, the clear would empty it
                    // first.
                    List<MusicRow> filteredItems = new ArrayList<>(completeRows);
                    result.values = filteredItems;
                    result.count = filteredItems.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // `rows` is emptied and refilled rather than replaced, so anything holding this
                // list reference sees the new contents.
                rows.clear();
                for (MusicRow row : (List<MusicRow>) results.values)
                    rows.add(row);

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Runs the media query synchronously on the calling thread before the adapter can be used.
     */
    public MusicRecyclerAdapter(Context context, MusicRecyclerOnClickListener listener, int searchType, String searchString, String sortBy) {
        _context = context;
        this.listener = listener;
        initRows(searchType, searchString, sortBy);
    }

    public MusicRow getRow(int i) {
        // Same index space as the listener's position, that is, the currently filtered list.
        return rows.get(i);
    }

    private void initRows(int searchType, String searchString, String sortBy) {
        String selection = null;
        String[] selectionArgs = null;
        StringBuffer searchSelection = null;
        // search types: 0 = all, 1 = title, 2 = album, 3 = artist
        if (searchType == 0) {
            // All three search types build `LIKE ?` clauses and bind the search text as arguments
            // instead of pasting it into the SQL. Any other `searchType` leaves `selection` null,
            // which queries all audio.
            searchSelection = new StringBuffer();
            searchSelection.append(MediaStore.MediaColumns.TITLE + " LIKE ?");
            searchSelection.append(" OR ");
            searchSelection.append(MediaStore.Audio.Media.ALBUM + " LIKE ?");
            searchSelection.append(" OR ");
            searchSelection.append(MediaStore.Audio.Media.ARTIST + " LIKE ?");

            // For example, "love" becomes "%love%" and is bound to each of the three placeholders.
            // The argument count must stay equal to the number of `?` marks.
            searchString = "%" + searchString + "%";
            selectionArgs = new String[]{searchString, searchString, searchString};

        } else if (searchType == 1) {

            searchSelection = new StringBuffer();
            searchSelection.append(MediaStore.MediaColumns.TITLE + " LIKE ?");
            selectionArgs = new String[]{"%" + searchString + "%"};

        } else if (searchType == 3) {

            searchSelection = new StringBuffer();
            searchSelection.append(MediaStore.Audio.Media.ARTIST + " LIKE ?");
            selectionArgs = new String[]{"%" + searchString + "%"};

        } else if (searchType == 2) {

            searchSelection = new StringBuffer();
            searchSelection.append(MediaStore.Audio.Media.ALBUM + " LIKE ?");
            selectionArgs = new String[]{"%" + searchString + "%"};
        }

        if (searchSelection != null)
            selection = searchSelection.toString();

        ContentResolver cr = _context.getContentResolver();
        // `sortBy` is used as a column name followed by " ASC", so it must name a column of the
        // audio table. A null projection returns every column.
        Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, sortBy + " ASC");

        rows = new ArrayList<MusicRow>();

        if (cursor != null) {

            // Column indexes are looked up once, before the loop, and reused for every row.
            int path_idx = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int title_idx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artist_idx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int mime_type_idx = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
            int duration_idx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int is_music_idx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
            int is_ringtone_idx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
            int is_notification_idx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
            int is_alarm_idx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
            int album_idx = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);

            // Holds the last added path. Starting empty means the first non-empty path is always
            // added.
            String path_before = "";

            // Guards the do/while, which would otherwise read from an empty cursor.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String mime_type = cursor.getString(mime_type_idx);
                    // Substring test in either case. For example, "audio/mpeg" passes through
                    // "mpeg". Other types and null MIME values are skipped.
                    if (mime_type != null && (mime_type.contains("mp3") || mime_type.contains("MP3") || mime_type.contains("mpeg") || mime_type.contains("MPEG"))) {

                        // Flags are checked in the order ringtone, notification, alarm, so a file
                        // flagged as several kinds takes the first match.
                        int type = MusicRow.TYPE_MUSIC;
                        if (cursor.getInt(is_ringtone_idx) == 1) {
                            type = MusicRow.TYPE_RINGTONE;
                        } else if (cursor.getInt(is_notification_idx) == 1) {
                            type = MusicRow.TYPE_NOTIFICATION;
                        } else if (cursor.getInt(is_alarm_idx) == 1) {
                            type = MusicRow.TYPE_ALARM;
                        }

                        // Only plain music survives. Ringtone, notification and alarm rows are
                        // classified here but never added.
                        if (type == MusicRow.TYPE_MUSIC) {
                            String filePath = cursor.getString(path_idx);
                            // skip consecutive entries pointing to the same file
                            if (filePath != null) {
                                // path_before holds the previous file path, so only back-to-back
                                // duplicates are dropped. Whether duplicates are adjacent depends
                                // on the sort order.
                                if (filePath.compareTo(path_before) != 0) {
                                    MusicRow row = new MusicRow(cursor.getString(path_idx), cursor.getString(title_idx), cursor.getString(artist_idx), cursor.getInt(duration_idx), type);
                                    row.setAlbum(cursor.getString(album_idx));
                                    rows.add(row);
                                    path_before = filePath;
                                }
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Closed on every path where the cursor is non-null, after the loop finishes.
            cursor.close();
        }

        SharedPreferences pref = _context.getSharedPreferences("com.tellavel.tools.musicalbumeditor", Context.MODE_PRIVATE);
        String lastFile = pref.getString("FILENAME", "");
        // Requires more than one character, so both the empty default and a one-character value
        // add no undo row.
        if (lastFile.length() > 1) {
            // The undo row has an empty path, a localized title, the saved file name in the artist
            // slot, duration -1, and `TYPE_IS_UNDO`. Inserting it at index 0 puts it first in the
            // list.
            MusicRow row = new MusicRow("", _context.getString(R.string.undo_last), lastFile, -1, MusicRow.TYPE_IS_UNDO);
            rows.add(0, row);
        }

        // The snapshot is taken after the undo row is inserted, so filtering keeps the undo row in
        // its pool.
        completeRows = new ArrayList<MusicRow>(rows);
    }

    @Override
    public MusicRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_rrow, null);
        MusicRecyclerHolder holder = new MusicRecyclerHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(MusicRecyclerHolder holder, int position) {
        MusicRow row = rows.get(position);
        // The tag records the position at bind time. A new click listener is attached on each bind
        // and reads the tag when clicked, so a recycled card reports its latest position.
        holder.card.setTag(position);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null)
                    listener.onMusicRecyclerClicked((int) view.getTag());
            }
        });

        // Types below TYPE_IS_AD are media rows (music, ringtone, notification, alarm). Artist and
        // album are made visible again because this holder may have last shown an ad or undo row.
        if (row.getType() < MusicRow.TYPE_IS_AD) {
            holder.layout.setBackgroundColor(Color.BLACK);
            holder.title.setText(row.getTitle());
            holder.artist.setText(row.getArtist());
            holder.album.setText(row.getAlbum());
            holder.artist.setVisibility(View.VISIBLE);
            holder.album.setVisibility(View.VISIBLE);
            holder.artist.setTextColor(_context.getResources().getColor(R.color.is_artist));
            switch (row.getType()) {
                case MusicRow.TYPE_RINGTONE: {
                    holder.title.setTextColor(_context.getResources().getColor(R.color.is_ringtone));
                    break;
                }
                case MusicRow.TYPE_NOTIFICATION: {
                    holder.title.setTextColor(_context.getResources().getColor(R.color.is_notifications));
                    break;
                }
                case MusicRow.TYPE_ALARM: {
                    holder.title.setTextColor(_context.getResources().getColor(R.color.is_alarm));
                    break;
                }
                default: {
                    holder.title.setTextColor(_context.getResources().getColor(R.color.is_music));

                    break;
                }


            }
            if (row.getIcon() != null) {
                // A bitmap set on the row through `setBitmap` takes priority over any lookup.
                holder.icon.setImageBitmap(row.getIcon());
            } else {
                // The placeholder is set first so a recycled holder does not keep showing the
                // previous track's art while Glide loads. `getArtPath` runs two content queries on
                // each such bind.
                holder.icon.setImageResource(R.drawable.blank_cd_small);
                String picturePath = getArtPath(row.getFilePath());
                if (picturePath != null) {
                    // Prefixes the filesystem path so it can be parsed as a file URI for Glide.
                    picturePath = "file:///" + picturePath;
                    Log.i("AlbumTagger", "Artpath: " + picturePath);
                    Glide.with(_context).load(Uri.parse(picturePath)).into(holder.icon);
                }
            }
            holder.layout.setBackgroundColor(Color.TRANSPARENT);
        } else if (row.getType() == MusicRow.TYPE_IS_AD) {
            // Ad rows show only the title in white on blue, with artist and album hidden.
            // `initRows` itself never creates rows of this type.
            holder.layout.setBackgroundColor(Color.rgb(33, 150, 243));
            holder.title.setText(row.getTitle());
            holder.title.setTextColor(Color.rgb(255, 255, 255));
            holder.artist.setVisibility(View.GONE);
            holder.album.setVisibility(View.GONE);
        } else if (row.getType() == MusicRow.TYPE_IS_UNDO) {
            // The undo row shows the undo icon, white title text, and the saved file name in the
            // artist line in yellow.
            holder.layout.setBackgroundColor(Color.rgb(33, 150, 243));
            holder.icon.setImageResource(R.drawable.ic_undo);
            holder.title.setText(row.getTitle());
            holder.title.setTextColor(Color.rgb(255, 255, 255));
            holder.artist.setText(row.getArtist());
            holder.artist.setTextColor(Color.rgb(255, 255, 50));
            holder.album.setVisibility(View.GONE);
        }

    }

    /**
     * Finds the track's album id by matching the `DATA` column, then reads that album's art path
     * from the albums table. Returns null when the track, its album or the art column yields
     * nothing. Each cursor it opens is closed before returning.
     */
    private String getArtPath(String musicFile) {
        final String[] projection = {MediaStore.Audio.Media.ALBUM_ID};
        final Uri audioUri = MediaStore.Audio.Media.getContentUri("external");
        ContentResolver resolver = _context.getContentResolver();

        Cursor cursor = resolver.query(audioUri, projection, MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{musicFile}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int albumId = cursor.getInt(cursor.getColumnIndex(projection[0]));
            cursor.close();
            Cursor cursor2 = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART}, MediaStore.Audio.Albums._ID + "=?", new String[]{String.valueOf(albumId)}, null);

            if (cursor2 != null) {
                String artPath = null;
                if (cursor2.moveToFirst()) {
                    artPath = cursor2.getString(cursor2.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                }
                cursor2.close();
                return artPath;
            } else
                return null;
        } else if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Counts the filtered rows, not `completeRows`.
        return rows.size();
    }

    /**
     * Caches the card's child views once per inflated layout so binding does not repeat
     * `findViewById`.
     */
    public class MusicRecyclerHolder extends RecyclerView.ViewHolder {

        public CardView card;
        public View layout;
        public TextView title, artist, album;
        public ImageView icon;

        /**
         * Each id must exist in `music_rrow`, or the matching field stays null and binding fails.
         */
        public MusicRecyclerHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card_row);
            layout = itemView.findViewById(R.id.layout_row);
            title = (TextView) itemView.findViewById(R.id.text_mrow_title);
            artist = (TextView) itemView.findViewById(R.id.text_mrow_artist);
            album = (TextView) itemView.findViewById(R.id.text_mrow_album);
            icon = (ImageView) itemView.findViewById(R.id.img_mrow_icon);
        }
    }
}
