/*
 * Static helpers with no fields: formatting and parsing timestamps, turning a JSON date string
 * into epoch milliseconds, trimming text, parsing hex colors, hiding the soft keyboard, encoding a
 * bitmap as Base64 JPEG, converting between pixels and density-independent pixels, checking for an
 * Arabic locale and formatting a count of seconds as a clock duration. Each method that formats or
 * parses a date builds its own SimpleDateFormat, so no formatter is shared between calls or
 * threads.
 */
package com.bellator.nr3akom.ChatKit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities {

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in the default time zone
     * and locale.
     */
    public static String getDate(long timeStamp, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return formatter.format(cal.getTime());
    }
    public static String getDate(long timeStamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return formatter.format(cal.getTime());
    }

    public static Date getDateChat(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return cal.getTime();
    }

    /**
     * Reparses a string in the form dd/MM/yyyy HH:mm:ss with an am/pm marker into dd MMM yyyy;
     * when parsing fails it returns "".
     */
    public static String getDate(String timeStamp, Locale locale) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss aa", locale);
        SimpleDateFormat formatter2 = new SimpleDateFormat("dd MMM yyyy");
        String convertedTime = "";
        try {
            convertedTime = formatter2.format(formatter.parse(timeStamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedTime;
    }

    /**
     * Accepts strings such as /Date(1500000000000+0200)/ in any letter case; only the millisecond
     * group is returned, the offset groups are ignored, and a string that does not match yields
     * the current time.
     */
    public static long convertJsonDate(String jsonDateString) {
        Pattern regex = Pattern.compile("^\\/date\\((-?\\d++)(?:([+-])(\\d{2})(\\d{2}))?\\)\\/$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = regex.matcher(jsonDateString);
        if (matcher.find()) {
            String dateString = matcher.group(1);
            return Long.parseLong(dateString);
        }
        return System.currentTimeMillis();
    }

    public static String convertNumberToMonthText(int month) {
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getShortMonths();
        // month is 1-based: 1 gives the first short month name of the default locale, and 0 or 13
        // throws ArrayIndexOutOfBoundsException.
        return months[month - 1];
    }

    /**
     * "voice.note.mp3" with "." gives "voice.note"; a null or empty text, or one without the
     * symbol, is returned unchanged.
     */
    public static String trimAfterLastOccurrenceOfSymbol(String textToTrim, String symbol) {
        if (textToTrim != null && textToTrim.length() > 0) {
            int trimIndex = textToTrim.lastIndexOf(symbol);
            if (trimIndex != -1)
                return textToTrim.substring(0, trimIndex);
        }
        return textToTrim;
    }

    public static List<Integer> convertHexColorsToIntColors(List<String> hexColorList) {
        List<Integer> intColorList = new ArrayList<>();
        for (String color : hexColorList) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot read, which
            // ends the whole conversion.
            int intColor = Color.parseColor(color);
            intColorList.add(intColor);
        }
        return intColorList;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static String covertImageToBase64(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality; any alpha channel is dropped because JPEG has
        // none.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    public static int getScreenWidthInDPs(Context context) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // Pixels divided by density: 1080 px at density 3.0 rounds to 360 dp.
        return Math.round(metrics.widthPixels / metrics.density);
    }

    public static int getScreenHeightInDPs(Context context) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        return Math.round(metrics.heightPixels / metrics.density);
    }

    public static float convertPxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertDpToPixel(float dp) {
        // densityDpi / 160 is the density scale: 10 dp at 320 dpi gives 20 px, rounded to a whole
        // pixel.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    public static boolean isArabic() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ar");
    }

    public static String getDurationString(int duration) {
        // The seconds become a time on the epoch day in GMT, so the pattern prints only clock
        // parts: 65 gives 01:05 and 3700 gives 01:01:40.
        Date date = new Date(duration * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat( duration >= 3600 ? "HH:mm:ss" : "mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(date);
    }

}
