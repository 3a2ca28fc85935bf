/*
 * Caches a row's text, checkbox and image views so SimpleListAdapter.getView avoids repeated
 * lookups.
 */
package com.miui.powerkeeper.ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    final SimpleListAdapter adapter;

    ViewHolder(SimpleListAdapter ad) {
        adapter = ad;
    }

    TextView textView;
    CheckBox checkbox;
    ImageView imageView;
}
