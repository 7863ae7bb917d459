/*
 * Shows a time picker dialog that starts at the current time and writes the chosen time, as "hh:mm
 * a", into the host activity's R.id.DateTxt view. Two helpers turn 24-hour "H:mm" strings into
 * 12-hour text: one puts the text into a given TextView and the other returns it.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bellator.nr3akom.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NewTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Use the current time as the default values in the Picker
        final Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives 0–23, matching the picker's hour argument.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The second argument is passed as the dialog's theme.
        return new TimePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT,this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @SuppressLint("SetTextI18n")
    public void onTimeSet(TimePicker timePicker, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        // The text is written only while the picker view is on screen.
        if (timePicker.isShown()) {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
            // Locale.US keeps the AM/PM marker in English. For example, 14:05 is formatted as
            // "02:05 PM".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            String formattedDate = simpleDateFormat.format(cal.getTime());
            // The target view is looked up in the host activity, not in the dialog.
            TextView txt_current_date = (TextView) getActivity().findViewById(R.id.DateTxt);
            txt_current_date.setText(""+formattedDate);
        }

    }
    public void SetTimeHelf(final String time, TextView txt) {
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
        try {
            // Parses a 24-hour string such as "18:05" in the default locale. A string that does
            // not match throws ParseException.
            Date d = sdf.parse(time);
            System.out.println(d);


            SimpleDateFormat sdf2 = new SimpleDateFormat("K:mm");

            // This "K:mm" result ("6:05" in the example) is only logged.
            String formattedTime = sdf2.format(d);

            Log.e("SimpleDateFormat", " " + formattedTime);

            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");

            String formattedTime1 = sdf1.format(d);

            // The tag keeps the original 24-hour string ("18:05") while the view shows "06:05 PM".
            // On a parse failure neither one is changed.
            txt.setTag(time);
            txt.setText(formattedTime1);


        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the same 12-hour text as SetTimeHelf, or "" if parsing fails.
     */
    public String FristTimeHelf(final String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
        try {
            Date d = sdf.parse(time);
            System.out.println(d);
            SimpleDateFormat sdf2 = new SimpleDateFormat("K:mm");
            String formattedTime = sdf2.format(d);

            Log.e("SimpleDateFormat", " " + formattedTime);

            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm a");

            return sdf1.format(d);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }
}
