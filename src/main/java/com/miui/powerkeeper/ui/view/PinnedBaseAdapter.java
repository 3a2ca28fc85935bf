/*
 * Flattens sections into list positions: each section takes one header row plus its item rows.
 * getCount sums these sizes, and getSectionAndPosition walks them to turn a list position into a
 * section and an index within it. The BaseAdapter overrides route each position through that
 * lookup to the subclass's per-section methods. Header rows have their own view type and are
 * disabled.
 */
package com.miui.powerkeeper.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over sections: each section is one header row followed by its item rows. Subclasses
 * give the sections; this class maps list positions onto them.
 */
public abstract class PinnedBaseAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        int count = 0;
        // Example: sections with 2 and 3 items give (1+2)+(1+3) = 7 rows.
        for (int section = 0; section < getSectionCount(); section++) {
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    /**
     * Returns {section, position in section}; the position is -1 for the section's header row.
     */
    public int[] getSectionAndPosition(int listPosition) {
        // Example: with sections of 2 and 3 items, position 4 is past the first section's 3 rows
        // and becomes 1; the second section's 4 rows contain it, giving {1, 0}. Position 0 gives
        // {0, -1}, the first header. Each lookup walks the sections from the start.
        for (int section = 0; section < getSectionCount(); section++) {
            int size = 1 + getCountForSection(section);
            if (listPosition < size) {
                return new int[] {section, listPosition - 1};
            }
            listPosition -= size;
        }
        return new int[] {-1, -1};
    }

    @Override
    public Object getItem(int listPosition) {
        int[] sp = getSectionAndPosition(listPosition);
        // Header rows have no item, so the result is null.
        return sp[1] < 0 ? null : getItem(sp[0], sp[1]);
    }

    @Override
    public long getItemId(int listPosition) {
        int[] sp = getSectionAndPosition(listPosition);
        return sp[1] < 0 ? -1 : getItemId(sp[0], sp[1]);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the ListView recycle header views only into headers and item views
        // only into items.
        return 2;
    }

    @Override
    public int getItemViewType(int listPosition) {
        return getSectionAndPosition(listPosition)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int listPosition) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(listPosition) == VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int listPosition, View convertView, ViewGroup parent) {
        int[] sp = getSectionAndPosition(listPosition);
        if (sp[1] < 0) {
            return getSectionHeaderView(sp[0], convertView, parent);
        }
        return getItemView(sp[0], sp[1], convertView, parent);
    }
}
