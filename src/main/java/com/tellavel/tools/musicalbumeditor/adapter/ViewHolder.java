/*
 * Groups cached row views and a position, with no behaviour of its own.
 */
package com.tellavel.tools.musicalbumeditor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    public TextView title;
    public TextView artist;
    public TextView album;
    public int position;
    public ImageView icon;
}
