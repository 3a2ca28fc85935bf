/*
 * Feeds a pinned-section list: updateData turns a map of headers to package-keyed models into a
 * header list and per-header item lists, sorting items by label and headers by type. The section
 * and view methods then read those lists by index, so before the first updateData there are no
 * sections. Recycled views are refilled and handed the shared event handler.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.ui.common.EventHandler;
import com.miui.powerkeeper.ui.view.AppsContainerListHeaderView;
import com.miui.powerkeeper.ui.view.AppsContainerListItemView;
import com.miui.powerkeeper.ui.view.PinnedBaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppsContainerListAdapter extends PinnedBaseAdapter{
    private LayoutInflater mInflater;
    private static final AppsContainerComparator ITEM_COMPARATOR = new AppsContainerComparator();
    private static final AppsContainerHeaderComparator HEADER_COMPARATOR = new AppsContainerHeaderComparator();

    /**
     * Keys are the same header objects held in mHeaders, so a lookup by mHeaders.get(section)
     * finds its list.
     */
    private Map<AppsContainerHeaderModel, List<AppsContainerModel>> mData = new HashMap<AppsContainerHeaderModel, List<AppsContainerModel>>();
    private List<AppsContainerHeaderModel> mHeaders = new ArrayList<AppsContainerHeaderModel>();
    private EventHandler mEventHandler;

    public AppsContainerListAdapter(Context context, EventHandler eventHandler) {
        mInflater = LayoutInflater.from(context);
        mEventHandler = eventHandler;
    }

    public void updateData(Map<AppsContainerHeaderModel, Map<String, AppsContainerModel>> datas) {
        // Both collections are cleared first, so each call replaces earlier data instead of
        // merging.
        mData.clear();
        mHeaders.clear();

        Iterator<AppsContainerHeaderModel> iterator = datas.keySet().iterator();

        while (iterator.hasNext()) {
            AppsContainerHeaderModel headerModel = iterator.next();
            mHeaders.add(headerModel);

            Map<String, AppsContainerModel> brs = datas.get(headerModel);
            List<AppsContainerModel> items = new ArrayList<AppsContainerModel>();

            // Package-name keys are dropped and only the models are kept.
            Iterator<String> iter2 = brs.keySet().iterator();
            while (iter2.hasNext()) {
                String pkgName = iter2.next();
                AppsContainerModel model = brs.get(pkgName);
                items.add(model);
            }

            if (items.size() >= 2) {
                Collections.sort(items, ITEM_COMPARATOR);
            }

            mData.put(headerModel, items);
        }

        // Headers given as OTHERS, CHECKED, UNCHECKED end up as CHECKED, UNCHECKED, OTHERS.
        if (mHeaders.size() >= 2) {
            Collections.sort(mHeaders, HEADER_COMPARATOR);
        }
    }

    /**
     * Sets the title in place on each header of the given type; these are the caller's objects, so
     * the passed map sees the change, and header views show it the next time they are filled.
     */
    public void setHeaderTitle(AppsContainerHeaderType headerType, String title) {
        Iterator<AppsContainerHeaderModel> iterator = mHeaders.iterator();
        while (iterator.hasNext()) {
            AppsContainerHeaderModel headerModel = iterator.next();
            if (headerModel.getAppsContainerHeaderType() == headerType) {
                headerModel.setHeaderTitle(title);
            }
        }
    }

    /**
     * Returns the boxed position rather than the model at that position.
     */
    @Override
    public Object getItem(int section, int position) {
        return position;
    }

    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getSectionCount() {
        return mHeaders.size();
    }

    @Override
    public int getCountForSection(int section) {
        return mData.get(mHeaders.get(section)).size();
    }

    @Override
    public View getItemView(int section, int position, View convertView,
            ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; the layout root must be an
            // AppsContainerListItemView for the cast below.
            view = mInflater.inflate(R.layout.apps_container_list_item, null);
        } else {
            view = convertView;
        }
        AppsContainerListItemView headerView = (AppsContainerListItemView)view;
        // The handler and data are set on every call because a recycled view may still show an
        // earlier row.
        headerView.setEventHandler(mEventHandler);
        headerView.fillData(mData.get(mHeaders.get(section)).get(position));
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        return view;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView,
            ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            // Recycled the same way as rows; the header layout root must be an
            // AppsContainerListHeaderView.
            view = mInflater.inflate(R.layout.apps_container_list_header, null);
        } else {
            view = convertView;
        }
        AppsContainerListHeaderView headerView = (AppsContainerListHeaderView)view;
        headerView.setEventHandler(mEventHandler);
        headerView.fillData(mHeaders.get(section));
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        return view;
    }
}
