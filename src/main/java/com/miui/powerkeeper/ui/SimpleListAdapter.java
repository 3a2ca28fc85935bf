/*
 * Adapts the user-defined groups to ListView rows and handles clicks on them. Row names live in
 * mItems, while group IDs and check flags sit in the activity's mIdList and mCheckedList at the
 * same index, and the three lists stay aligned only because addItem appends to all of them
 * together. In edit mode a click toggles a row's check; otherwise it opens that group's details.
 */
package com.miui.powerkeeper.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.powerkeeper.R;

import java.util.ArrayList;

class SimpleListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    final PowerConfigureActivity activity;
    private ArrayList mItems;

    public SimpleListAdapter(PowerConfigureActivity act) {
        activity = act;
        init();
    }

    /**
     * Replaces the activity's shared lists, so a new adapter starts with no IDs and no checks.
     */
    private void init() {
        mItems = new ArrayList();
        activity.mIdList = new ArrayList();
        activity.mCheckedList = new ArrayList();
    }

    /**
     * Resets the flags in place, keeping the list the same length as mItems.
     */
    final void clearCheckedState() {
        for (int i = 0; i < activity.mCheckedList.size(); i++) {
            activity.mCheckedList.set(i, false);
        }
    }

    public void addItem(int id, String item) {
        mItems.add(item);
        activity.mIdList.add(id);
        activity.mCheckedList.add(false);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * The position doubles as the ID, matching how DeleteExecutor's positions index mIdList.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only new rows inflate and cache their child views; recycled rows reuse the holder stored
        // in the tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.checkbox_list_item, null);

            holder = new ViewHolder(this);
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.checkbox = (CheckBox) convertView.findViewById(android.R.id.checkbox);
            holder.imageView = (ImageView) convertView.findViewById(R.id.enter_sub);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            holder.textView.setText((CharSequence) mItems.get(position));
            // Edit mode hides the image and shows a checkbox with the stored flag.
            if (activity.isInEditMode()) {
                holder.imageView.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setChecked((Boolean) activity.mCheckedList.get(position));
            } else {
                holder.checkbox.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    public void onItemClick(AdapterView parent, View v, int p, long id) {
        // The value p counts header rows, so it is shifted first, and the range check then drops
        // header and out-of-range positions.
        int pos = activity.translatePosition(p);

        if (pos >= 0 && pos < activity.mIdList.size()) {
            if (activity.isInEditMode()) {
                // Flips the flag and reports it so the title count updates, then redraws so the
                // checkbox reflects the change.
                activity.mCheckedList.set(pos, !(Boolean) activity.mCheckedList.get(pos));
                activity.onItemCheckedStateChanged(pos, (Boolean) activity.mCheckedList.get(pos));
                notifyDataSetChanged();
            } else {
                activity.startGroupDetail((Integer) activity.mIdList.get(pos), false);
            }
        }
    }
}
