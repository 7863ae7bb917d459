/*
 * Keeps the parent's group and child rows as they are. Only the tick source changes: each child's
 * tick reads the server-provided is_selected instead of the locally toggled isChicked.
 */
package com.bellator.nr3akom.Ui.Adapter;

import android.content.Context;

import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.bellator.nr3akom.Model.Install.Services;

import java.util.HashMap;
import java.util.List;

/**
 * ExpandableServicesAdapter with the tick taken from the server's ServiceSections.is_selected.
 */
public class ExpandableEditServicesAdapter extends ExpandableServicesAdapter {

    public ExpandableEditServicesAdapter(Context context, List<String> headers, HashMap<String, List<String>> children, List<Services> services) {
        super(context, headers, children, services);
    }

    @Override
    protected boolean isSelected(ServiceSections section) {
        return section.is_selected;
    }
}
