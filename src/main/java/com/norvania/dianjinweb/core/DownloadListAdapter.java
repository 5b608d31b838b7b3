/*
 * Expandable list adapter with two fixed groups: group 0 shows in-progress downloads and group 1
 * shows finished ones. Both lists come from the caller and are read live, so the caller changes
 * them and then calls notifyDataSetChanged. Group and child views are built in code. Each child
 * row is an ItemView tagged with its download URL, so other code can find it with findViewWithTag.
 * An editing flag is passed to every row, and toggleEditing flips it and redraws the list.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvania.dianjinweb.view.ItemView;

import java.util.List;

public class DownloadListAdapter extends BaseExpandableListAdapter {

    /**
     * Shared by reference with the caller, so changes made outside show up on the next redraw.
     */
    private List<AppDownloadInfo> downloadingItems;

    private List<AppDownloadInfo> completedItems;

    private Context context;

    /**
     * Passed to every ItemView through setUpView; only toggleEditing changes it.
     */
    private boolean editing = false;

    public boolean isEditing() {
        return editing;
    }

    public void toggleEditing() {
        this.editing = !editing;
        // Forces every visible row to rebind with the new flag.
        this.notifyDataSetChanged();
    }

    public DownloadListAdapter(Context context, List<AppDownloadInfo> downloading, List<AppDownloadInfo> completed) {
        this.context = context;
        this.downloadingItems = downloading;
        this.completedItems = completed;

    }

    @Override
    public int getGroupCount() {
        // Always two groups, even when a list is empty or null; the headers still show, with a
        // count of 0.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            // A null list counts as empty.
            return this.downloadingItems == null ? 0 : this.downloadingItems.size();
        } else {
            return this.completedItems == null ? 0 : this.completedItems.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Groups have no backing object; headers are drawn from the index alone.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null for a null list; an out-of-range index throws from List.get.
        return groupPosition == 0 ? (this.downloadingItems == null ? null : this.downloadingItems.get(childPosition))
                : (this.completedItems == null ? null : this.completedItems.get(childPosition));
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the index within the group, so they repeat across groups and shift when a
        // list changes; hasStableIds reports false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        GroupViewHolder holder = null;
        // A recycled header keeps its holder in the tag, so its arrow and title are not searched
        // for again.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = buildGroupView(holder);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        if (groupPosition == 0) {
            // Example: three active downloads give the title "正在进行 ( 3 )".
            holder.title.setText(String.format("正在进行 ( %s )", getChildrenCount(0)));
        } else {
            holder.title.setText(String.format("已完成  ( %s )", getChildrenCount(1)));
        }

        String arrowImgName = isExpanded ? "arrow_down.png" : "arrow_right.png";
        // The arrow image follows the expanded state and is loaded from the current theme on every
        // bind.
        holder.arrow.setImageDrawable(DrawableLoader.loadDrawable(this.context, ServiceLocator.getSdkCore().getTheme(), arrowImgName));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are; the cast below relies on every child view being an
        // ItemView from createChildView.
        if (convertView == null) {
            convertView = createChildView();
        }

        final ItemView itemView = (ItemView) convertView;
        // Clears any state left from the row's previous item before the new one is bound.
        itemView.resetViews();
        AppDownloadInfo info = null;
        if (groupPosition == 0) {
            // Unlike getChild, this has no null check; it is reached only for positions below
            // getChildrenCount, which is 0 for a null list.
            info = downloadingItems.get(childPosition);
        } else {
            info = completedItems.get(childPosition);
        }

        itemView.setUpView(info, groupPosition, editing);
        // Extra click handler: for paused, waiting or failed items it clears the app text and
        // shows the state name in the download text.
        itemView.getStateButton().setOuterOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the state from the button's current info at click time, not from the info
                // captured at bind time.
                if (itemView.getStateButton().getAppInfo().state == ButtonState.PAUSE
                        || itemView.getStateButton().getAppInfo().state == ButtonState.WAITTING
                        || itemView.getStateButton().getAppInfo().state == ButtonState.FAILED) {
                    itemView.getAppMsgTextView().setText("");
                    itemView.getDownloadMsgTextView().setText(itemView.getStateButton().getAppInfo().state.stateName);
                }
            }
        });

        // Set after setUpView, so the download URL is the row's final tag; DownloadItemUpdater
        // uses it to find this row.
        convertView.setTag(info.downloadUrl);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children never report as selectable.
        return false;
    }

    /**
     * Header layout: a 32dp-high vertical bar holding the arrow-and-title row above a divider, and
     * it fills in the holder passed in.
     */
    private View buildGroupView(GroupViewHolder holder) {
        LinearLayout layout = new LinearLayout(context);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 32));
        layout.setLayoutParams(lp);
        layout.setBackgroundColor(ThemeColors.Palette.backgroundGray);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.VERTICAL);

        layout.addView(buildGroupHeader(holder));
        layout.addView(createDivider());

        return layout;
    }

    private View createChildView() {
        // Child rows fill the list's width.
        ItemView itemView = new ItemView(this.context);
        AbsListView.LayoutParams lpParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        itemView.setLayoutParams(lpParams);
        return itemView;
    }

    private LinearLayout buildGroupHeader(GroupViewHolder holder) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 16dp left inset, with 4dp above and below.
        lp.setMargins(DensityUtil.dpToPx(context, 16), DensityUtil.dpToPx(context, 4), 0, DensityUtil.dpToPx(context, 4));

        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // The arrow and title are kept in the holder so getGroupView can update them on recycled
        // views.
        holder.arrow = createIcon();
        layout.addView(holder.arrow);

        holder.title = createTitle();
        layout.addView(holder.title);

        return layout;
    }

    private ImageView createIcon() {
        ImageView icon = new ImageView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DensityUtil.dpToPx(context, 12), DensityUtil.dpToPx(context, 12));
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setLayoutParams(lp);
        return icon;
    }

    private TextView createTitle() {
        TextView title = new TextView(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = DensityUtil.dpToPx(context, 8);
        title.setLayoutParams(lp);
        // The value is in sp, the unit TextView's setTextSize(float) uses.
        title.setTextSize(16);
        title.setTextColor(ThemeColors.Palette.textLightColor);
        return title;
    }

    private View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(ThemeColors.Palette.dividerColor);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        divider.setLayoutParams(lp);
        return divider;
    }

    /**
     * Holds a header's changing children; stored in the header view's tag.
     */
    private static class GroupViewHolder {
        TextView title;
        ImageView arrow;
    }
}
