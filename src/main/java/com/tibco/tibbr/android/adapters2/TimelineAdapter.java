/*
 * Feeds an expandable timeline list whose groups are TimelineEntry objects. Each group row shows
 * its header DateRange and each child row shows one child DateRange, labelled by month name or by
 * year. Callers set selectedGroup and selectedChild, which are both -1 when nothing is selected,
 * and these drive the drawing: rows up to the selection get the highlighted dot and blue line, and
 * only the selected row shows the pointer. Group and child rows share one layout.
 */
package com.tibco.tibbr.android.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.feed.DateRange;

import java.util.ArrayList;

public final class TimelineAdapter extends BaseExpandableListAdapter {

    Context context;
    Boolean initialized = true;
    Boolean firstRender = true;
    /**
     * Selection state is read only while rows are built, so a change shows once the list rebuilds
     * its rows.
     */
    public int selectedGroup = -1;
    public int selectedChild = -1;
    private ArrayList<TimelineEntry> groups;
    private LayoutInflater inflater = null;

    public TimelineAdapter(Context context, ArrayList<TimelineEntry> groups) {

        this.context = context;
        this.groups = groups;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        return groups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final DateRange child = (DateRange) getChild(groupPosition, childPosition);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_timeline, null);
        }

        TextView monthName = (TextView) convertView.findViewById(R.id.timelineMonthTextView);

        ImageView pointerImage = (ImageView) convertView.findViewById(R.id.timelineThumbPointer);

        ImageView dot = (ImageView) convertView.findViewById(R.id.dot_image);

        View vertical = convertView.findViewById(R.id.verticallineview);

        // A month name that is blank after trimming shows the year instead.
        if (child.monthName.trim().equalsIgnoreCase("")) {

            monthName.setText(child.year.trim());
        }

        else {

            monthName.setText(child.monthName.trim());
        }

        if (firstRender) {

            firstRender = false;
        }

        // The pointer marks only the exact selected child.
        if (groupPosition == selectedGroup && childPosition == selectedChild) {

            pointerImage.setVisibility(View.VISIBLE);
        }

        else {

            pointerImage.setVisibility(View.GONE);
        }

        // Children of earlier groups, and children up to the selected one in the selected group,
        // are highlighted: with selection (1, 2), children (0, 3) and (1, 2) are highlighted but
        // (1, 3) is not.
        if (groupPosition < selectedGroup || (groupPosition == selectedGroup && childPosition <= selectedChild)) {

            dot.setImageResource(R.drawable.timeline_highlighted_dot);

            vertical.setBackground(context.getResources().getDrawable(android.R.color.holo_blue_dark));
        }

        else {

            dot.setImageResource(R.drawable.timeline_normal_dot);

            vertical.setBackground(context.getResources().getDrawable(android.R.color.darker_gray));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // A group built with the header-only constructor has null children and counts as having
        // none.
        return (groups.get(groupPosition).children != null) ? groups.get(groupPosition).children.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return groups.get(groupPosition).header;
    }

    @Override
    public int getGroupCount() {

        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final DateRange parentGroup = (DateRange) getGroup(groupPosition);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_timeline, null);
        }

        TextView monthName = (TextView) convertView.findViewById(R.id.timelineMonthTextView);

        ImageView pointerImg = (ImageView) convertView.findViewById(R.id.timelineThumbPointer);

        ImageView dot = (ImageView) convertView.findViewById(R.id.dot_image);

        View vertical = convertView.findViewById(R.id.verticallineview);

        // Groups at or before the selected one are highlighted: with selectedGroup 2, groups 0 to
        // 2 get the blue dot and line and group 3 gets gray. With selectedGroup -1, no group is
        // highlighted.
        if (selectedGroup >= groupPosition) {

            dot.setImageResource(R.drawable.timeline_highlighted_dot);

            vertical.setBackground(context.getResources().getDrawable(android.R.color.holo_blue_dark));
        }

        else {

            dot.setImageResource(R.drawable.timeline_normal_dot);

            vertical.setBackground(context.getResources().getDrawable(android.R.color.darker_gray));
        }

        // A null month name, or one that is blank after trimming, shows the year instead.
        if (parentGroup.monthName == null || parentGroup.monthName.trim().equalsIgnoreCase("")) {

            monthName.setText(parentGroup.year.trim());
        }

        else {

            monthName.setText(parentGroup.monthName.trim());
        }

        if (groupPosition == selectedGroup) {

            pointerImg.setVisibility(View.VISIBLE);
        }

        else {

            pointerImg.setVisibility(View.GONE);
        }

        // Once a child is selected the group's pointer is hidden, so with selection (1, 2) the
        // pointer sits only on child (1, 2) and not on group 1.
        if (selectedChild != -1) {

            pointerImg.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The ids are the positions themselves, as getGroupId and getChildId return them.
     */
    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }
}
