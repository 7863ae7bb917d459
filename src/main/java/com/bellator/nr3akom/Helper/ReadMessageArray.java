package com.bellator.nr3akom.Helper;

import android.text.TextUtils;

import java.util.List;

/**
 * Joins the server's messages into one text, one message a line.
 */
public class ReadMessageArray {

    public static String read(List<String> messages) {
        if (messages == null) {
            return "";
        }
        return TextUtils.join("\n", messages);
    }
}
