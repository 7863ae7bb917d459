/*
 * Feeds an ExpandableListView from three parallel structures. headers gives group order and names.
 * children maps each header to its child labels. services holds, at the same group and child
 * indices, the ServiceSections whose flag decides each tick. getChildView indexes all three by
 * position, so they must stay aligned. Only text and tick are rebound on recycled rows, so a
 * caller that toggles a flag must call notifyDataSetChanged to redraw. Subclasses override
 * isSelected to change the flag source.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.bellator.nr3akom.Model.Install.Services;
import com.bellator.nr3akom.R;

import java.util.HashMap;
import java.util.List;

/**
 * Services as groups and their sections as children, each child with a tick from its
 * ServiceSections.isChicked flag, which the caller toggles.
 */
public class ExpandableServicesAdapter extends BaseExpandableListAdapter {

    public int selectPosition;
    Context context;
    List<String> headers;
    HashMap<String, List<String>> children;
    List<Services> services;

    public ExpandableServicesAdapter(Context context, List<String> headers, HashMap<String, List<String>> children, List<Services> services) {
        this.context = context;
        this.headers = headers;
        this.children = children;
        this.services = services;
    }

    /**
     * Whether the section shows a tick.
     */
    protected boolean isSelected(ServiceSections section) {
        // The default tick source is the locally toggled isChicked flag.
        return section.isChicked;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are found by header text, so two groups with equal header strings share one
        // child list.
        return children.get(headers.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, matching hasStableIds false: they name a row only until the
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The font is applied only when a row is first inflated. Recycled rows keep it, so
        // rebinding only sets the text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_expandable_group, parent, false);
            FontManager.applyFont(context, convertView);
        }
        ((TextView) convertView.findViewById(R.id.text_group)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_expandable_child, parent, false);
            FontManager.applyFont(context, convertView);
        }
        ((TextView) convertView.findViewById(R.id.text_child)).setText((String) getChild(groupPosition, childPosition));
        // The group position indexes services and the child position indexes its ServiceSections.
        // Each service's sections must therefore be in the same order as its labels in children.
        boolean selected = isSelected(services.get(groupPosition).ServiceSections.get(childPosition));
        ((ImageView) convertView.findViewById(R.id.img_check)).setImageResource(selected ? R.drawable.ic_select : R.drawable.ic_un_select);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so the caller's click handler can toggle the section's flag.
        return true;
    }
}
