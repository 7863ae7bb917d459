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
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time picker dialog that writes the chosen time into the EditText passed to the constructor.
 */
public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    EditText textView;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    public TimePickerFragment() {
    }

    /**
     * Only this constructor sets textView; after the system recreates the fragment with the empty
     * one, onTimeSet has no field to write to.
     */
    @SuppressLint("ValidFragment")
    public TimePickerFragment(EditText textView) {
        this.textView = textView;
    }

    @Override
    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Show the chosen time in the bound text field

        final Calendar c = Calendar.getInstance();

        // Writes only while the picker view is still shown and has a field to fill.
        if (view.isShown() && textView != null) {
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);

            // Locale.US keeps AM/PM in Latin letters, so 14:05 shows as "02:05 PM" whatever the
            // device language.
            String fullTime = new SimpleDateFormat("hh:mm a", Locale.US).format(c.getTime());

            textView.setText("" + fullTime);

        }


    }

    /**
     * Turns a 24 hour "H:mm" string into 12 hour text, e.g. "14:05" becomes "02:05 PM", and keeps
     * the raw input in the view's tag.
     */
    public void SetTimeHelf(String time, TextView textView) {
        SimpleDateFormat f1 = new SimpleDateFormat("H:mm"); // input format
        try {
            Date d = f1.parse(time);
            System.out.println(d);
            SimpleDateFormat f2 = new SimpleDateFormat("K:mm");
            Log.e("SimpleDateFormat", " " + f2.format(d));

            SimpleDateFormat f3 = new SimpleDateFormat("hh:mm a"); // output format
            String formattedTime = f3.format(d);

            textView.setTag(time);
            textView.setText(formattedTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same conversion as SetTimeHelf but returned; text that does not parse gives "".
     */
    public String FristTimeHelf(String time) {
        SimpleDateFormat f1 = new SimpleDateFormat("H:mm"); // input format
        try {
            Date d = f1.parse(time);
            System.out.println(d);
            SimpleDateFormat f2 = new SimpleDateFormat("K:mm");
            Log.e("SimpleDateFormat", " " + f2.format(d));

            SimpleDateFormat f3 = new SimpleDateFormat("hh:mm a"); // output format
            return f3.format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
