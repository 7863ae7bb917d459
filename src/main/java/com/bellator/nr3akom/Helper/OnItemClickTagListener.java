package com.bellator.nr3akom.Helper;

import android.view.View;

import java.io.FileNotFoundException;

import org.json.JSONException;

/**
 * A row tap that also names which part of the row was tapped, e.g. "view" or "chat".
 */
public interface OnItemClickTagListener {
    void onItemClick(View view, int position, String tag) throws JSONException, FileNotFoundException;
}
