/*
 * Stand-in for ChatKit's com.stfalcon.chatkit.utils.DateFormatter (ChatKit is not served by any registry here).
 */
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    public enum Template {
        TIME("HH:mm");

        private final String pattern;

        Template(String pattern) {
            this.pattern = pattern;
        }
    }

    public static String format(Date date, Template template) {
        return new SimpleDateFormat(template.pattern, Locale.getDefault()).format(date);
    }
}
