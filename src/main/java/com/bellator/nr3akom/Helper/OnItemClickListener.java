/*
 * A tapped list row, given by its view and adapter position; handlers may throw JSON or file
 * errors.
 */
package com.bellator.nr3akom.Helper;

import android.view.View;

import java.io.FileNotFoundException;

import org.json.JSONException;

public interface OnItemClickListener {
    void onItemClick(View view, int position) throws JSONException, FileNotFoundException;
}
