/*
 * Renders FileListItems in the platform's one-line row, replacing the row text with the item's
 * filename and placing its icon bitmap on the left. Rows whose position is marked in a sparse
 * selection map get a tint; the toggle and clear methods edit that map and ask the list to redraw.
 */
package com.belbeno.keepsafe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each item's name with its icon, and keeps the positions selected in the action mode.
 */
public class FileListAdapter extends ArrayAdapter<FileListItem> {
    /**
     * Keyed by list position; toggling off deletes the key, so only selected positions are stored.
     */
    private SparseBooleanArray selectedIds = new SparseBooleanArray();

    public FileListAdapter(Context context, ArrayList<FileListItem> items) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        FileListItem item = getItem(position);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setText(item.filename);
        tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getContext().getResources(), item.icon), null, null, null);
        // Both branches set a colour because recycled rows may still carry a previous position's
        // highlight.
        v.setBackgroundColor(selectedIds.get(position) ? getContext().getResources().getColor(R.color.selection_background_color) : Color.TRANSPARENT);
        return v;
    }

    public void toggleSelection(int position) {
        if (selectedIds.get(position)) {
            selectedIds.delete(position);
        } else {
            selectedIds.put(position, true);
        }
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selectedIds;
    }

    public void removeSelection() {
        // This is a new map, so a reference taken earlier from getSelectedIds keeps the old
        // selection.
        selectedIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
}
