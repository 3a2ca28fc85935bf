/*
 * Shows apps grouped under headers in a RecyclerView, with a check box to pick each app.
 * updateData flattens the headers into one list of AdapterItems tagged HEADER_TYPE or ITEM_TYPE,
 * and binding and view-type lookup use that list. The picked package names live in mCheckedApps.
 * That set is read once at construction from the per-user setting user_extreme_mode_pick_apps,
 * stored as a semicolon-joined string. Each toggle, check-all or uncheck-all updates the set and
 * saves it at once. A search string, when set, highlights the first case-insensitive match in each
 * label.
 */
package com.miui.powerkeeper.ui.model;

import android.content.Context;
import android.os.UserHandle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.adapter.AdapterItem;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.ui.common.ApkIconHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtremeModePickAppsAdaptor
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int ITEM_TYPE = 1;
    public static final int HEADER_TYPE = 0;
    private int mAppsCount;
    private Context mContext;
    private Set<String> mCheckedApps;
    private LayoutInflater mInflater;
    private String mSearchInput;
    /**
     * Headers from the last updateData; check-all and uncheck-all walk these instead of the flat
     * list.
     */
    private List<AppsContainerHeaderModel> mHeaders = new ArrayList();
    /**
     * Flat display list in order header, its apps, next header, and so on; positions in
     * RecyclerView index into it.
     */
    private List<AdapterItem> mAppInfos = new ArrayList();
    private onItemClickListener mOnItemClickListener;

    public ExtremeModePickAppsAdaptor(Context context, ArrayList<AdapterItem> appInfos) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mSearchInput = null;
        // Needs mContext, so it must follow the assignment above; updateData later clears and
        // refills the same list object passed in here.
        loadUserPickApps();
        this.mAppInfos = appInfos;
    }

    private void loadUserPickApps() {
        String s = SimpleSettings.Misc.getStringForUser(mContext, "user_extreme_mode_pick_apps", "", UserHandle.myUserId());
        // Splitting a stored value with no packages yields one empty entry, which remove drops so
        // the set stays empty; for example, "a;b" gives {a, b}.
        HashSet pickApps = new HashSet(Arrays.asList(s.split(";")));
        pickApps.remove("");
        this.mCheckedApps = pickApps;
    }

    private void saveUserPickApps() {
        // Join order follows HashSet iteration, so the saved string's order is not stable.
        String s = TextUtils.join(";", this.mCheckedApps);
        SimpleSettings.Misc.putStringForUser(mContext, "user_extreme_mode_pick_apps", s, UserHandle.myUserId());
    }

    private void setLabelTextView(TextView textView, String label, String searchInput) {
        // Falls back to the plain label when there is no search text or the label does not contain
        // it, ignoring case.
        if ((TextUtils.isEmpty(searchInput)) || (!label.toLowerCase().contains(searchInput.toLowerCase()))) {
            textView.setText(label);
            return;
        }
        int i = label.toLowerCase().indexOf(searchInput.toLowerCase());
        // Takes the match from the original label so the highlight keeps its case; for example,
        // label "Camera" and input "cam" give i=0 and "Cam".
        searchInput = label.substring(i, searchInput.length() + i);
        // The matched text is replaced literally, not as a regular expression
        textView.setText(Html.fromHtml(label.replaceFirst(Pattern.quote(searchInput), Matcher.quoteReplacement(String.format(this.mContext.getString(R.string.search_input_txt_na), new Object[]{searchInput})))));
    }

    public void checkAllAndRrefresh(boolean refresh) {
        Iterator headerIterator = this.mHeaders.iterator();
        while (headerIterator.hasNext()) {
            AppsContainerHeaderModel headerModel = (AppsContainerHeaderModel) headerIterator.next();
            ArrayList configInfos = headerModel.getConfigInfos();
            if (configInfos == null) {
                continue;
            }
            Iterator infoIterator = configInfos.iterator();
            while (infoIterator.hasNext()) {
                AppConfigInfo info = (AppConfigInfo) infoIterator.next();
                // Headers whose list is null are skipped; every app under the others is marked and
                // added, then the set is saved once after the loop.
                info.setChecked(true);
                this.mCheckedApps.add(info.getPackageName());
            }
        }
        saveUserPickApps();
        // A caller passing false must refresh the list itself, or visible check boxes keep their
        // old state.
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public Set<String> getCheckedApps() {
        // Returns the live set, not a copy; changes made through it are saved only on the next
        // toggle or bulk action.
        return this.mCheckedApps;
    }

    public int getCheckedCount() {
        // Counts the saved set, which can include packages that belong to no current header.
        return this.mCheckedApps.size();
    }

    public int getCountForSection(int section) {
        return this.mHeaders.get(section).getConfigInfos().size();
    }

    public AdapterItem getItem(int position) {
        return this.mAppInfos.get(position);
    }

    public boolean getItemChecked(View view, int position) {
        // Holders are tagged only on item views in onCreateViewHolder, so a header view or an
        // unbound view gives false.
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        if (holder == null) {
            return false;
        }
        AppConfigInfo info = (AppConfigInfo) holder.title.getTag();
        if (info == null) {
            return false;
        }
        return info.getChecked();
    }

    @Override
    public int getItemCount() {
        return this.mAppInfos.size();
    }

    public long getItemId(int section, int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns HEADER_TYPE or ITEM_TYPE as stored by updateData, which onCreateViewHolder uses
        // to pick the layout.
        return this.mAppInfos.get(position).getType();
    }

    public int getSectionCount() {
        return this.mHeaders.size();
    }

    public int getmAppsCount() {
        return this.mAppsCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        AdapterItem adapterItem = getItem(position);
        // Header rows hold an AppsContainerHeaderModel; all other rows hold an AppConfigInfo.
        if (viewType == HEADER_TYPE) {
            AppsContainerHeaderModel headerModel = (AppsContainerHeaderModel) adapterItem.getData();
            ((HeaderViewHolder) viewHolder).title.setText(headerModel.getHeaderTitle());
            return;
        }
        final ItemViewHolder item = (ItemViewHolder) viewHolder;
        AppConfigInfo info = (AppConfigInfo) adapterItem.getData();
        ApkIconHelper.getInstance(this.mInflater.getContext()).loadInstalledAppLauncher(item.icon, info.getPackageName());
        setLabelTextView(item.title, info.getLabel().toString(), this.mSearchInput);
        item.checkBox.setVisibility(View.VISIBLE);
        item.checkBox.setChecked(info.getChecked());
        // Tagging the title with its model lets toggleChecked and getItemChecked find the
        // AppConfigInfo from the clicked view.
        item.title.setTag(info);
        item.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // Reports the position given at this bind to the registered listener; with no
                    // listener, clicks do nothing.
                    mOnItemClickListener.onItemClick(item.itemView, position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        if (viewType == HEADER_TYPE) {
            View view = inflater.inflate(R.layout.apps_container_list_header_view, parent, false);
            return new HeaderViewHolder(view);
        }
        View view = inflater.inflate(R.layout.apps_container_list_item_view, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        // The tag lets toggleChecked and getItemChecked recover the holder from a row view.
        view.setTag(holder);
        return holder;
    }

    public void setAppInfoList(List<AdapterItem> appInfos) {
        this.mAppInfos = appInfos;
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setSearchInput(String s) {
        this.mSearchInput = s;
    }

    public void toggleChecked(View view, int position) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag();
        if (holder == null) {
            return;
        }
        AppConfigInfo info = (AppConfigInfo) holder.title.getTag();
        if (info == null) {
            return;
        }
        boolean wasChecked = info.getChecked();
        info.setChecked(!wasChecked);
        // The row's check box is updated directly, so no notify call is needed for this toggle.
        holder.checkBox.setChecked(!wasChecked);
        if (!wasChecked) {
            this.mCheckedApps.add(info.getPackageName());
        } else {
            this.mCheckedApps.remove(info.getPackageName());
        }
        saveUserPickApps();
    }

    /**
     * Unchecks every app under every header, removes each from the saved set and saves once.
     */
    public void unCheckAllAndRrefresh(boolean refresh) {
        Iterator headerIterator = this.mHeaders.iterator();
        while (headerIterator.hasNext()) {
            AppsContainerHeaderModel headerModel = (AppsContainerHeaderModel) headerIterator.next();
            ArrayList configInfos = headerModel.getConfigInfos();
            if (configInfos == null) {
                continue;
            }
            Iterator infoIterator = configInfos.iterator();
            while (infoIterator.hasNext()) {
                AppConfigInfo info = (AppConfigInfo) infoIterator.next();
                info.setChecked(false);
                // Removing a package not in the set does nothing; saved packages that belong to no
                // current header stay.
                this.mCheckedApps.remove(info.getPackageName());
            }
        }
        saveUserPickApps();
        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public void updateData(List<AppsContainerHeaderModel> headers) {
        this.mHeaders.clear();
        // Clears the list object given to the constructor or setAppInfoList, since mAppInfos
        // refers to it directly.
        this.mAppInfos.clear();
        this.mAppsCount = 0;
        Iterator headerIterator = headers.iterator();
        while (headerIterator.hasNext()) {
            AppsContainerHeaderModel headerModel = (AppsContainerHeaderModel) headerIterator.next();
            this.mAppInfos.add(new AdapterItem(headerModel, HEADER_TYPE));
            ArrayList configInfos = headerModel.getConfigInfos();
            if (configInfos == null) {
                continue;
            }
            this.mAppsCount += configInfos.size();
            Iterator infoIterator = configInfos.iterator();
            while (infoIterator.hasNext()) {
                AppConfigInfo info = (AppConfigInfo) infoIterator.next();
                // Marking only sets true and never clears, so an app already checked stays
                // checked.
                if (this.mCheckedApps.contains(info.getPackageName())) {
                    info.setChecked(true);
                }
            }
            // Sorts the header's own list in place, after marking, so the checked apps come first;
            // for example, [B, A(checked)] becomes [A, B].
            Collections.sort(configInfos, new AppConfigsComparator());
            for (Object info : configInfos) {
                // For header H1 with [B, A(checked)] and H2 with a null list, the flat list
                // becomes [H1, A, B, H2] and mAppsCount is 2.
                this.mAppInfos.add(new AdapterItem(info, ITEM_TYPE));
            }
        }
        this.mHeaders.addAll(headers);
        notifyDataSetChanged();
    }

    static class AppConfigsComparator
            implements Comparator<AppConfigInfo> {
        /**
         * Created once for each comparator, so label order follows the default locale at the
         * moment of sorting.
         */
        private Collator collator = Collator.getInstance(Locale.getDefault());

        @Override
        public int compare(AppConfigInfo first, AppConfigInfo second) {
            if ((first.getChecked()) && (!second.getChecked())) {
                return -1;
            }
            if ((!first.getChecked()) && (second.getChecked())) {
                return 1;
            }
            // Both are checked or both unchecked, so the labels decide the order.
            return this.collator.compare(first.getLabel(), second.getLabel());
        }
    }

    private static class HeaderViewHolder
            extends RecyclerView.ViewHolder {
        private TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            this.title = ((TextView) view.findViewById(R.id.header_title));
        }
    }

    public static class ItemViewHolder
            extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView title;
        View itemView;

        public ItemViewHolder(View view) {
            super(view);
            this.icon = ((ImageView) view.findViewById(R.id.app_icon));
            this.title = ((TextView) view.findViewById(R.id.app_name));
            this.checkBox = ((CheckBox) view.findViewById(android.R.id.checkbox));
            this.itemView = view;
        }
    }

    public static interface onItemClickListener {
        public abstract void onItemClick(View view, int position);
    }
}
