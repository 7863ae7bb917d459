/*
 * Shows a date picker dialog that opens on today's date and, when a day is chosen, writes it as a
 * yyyy-MM-dd string into the host activity's DateTxt view and clears any error on that view.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TextView;

import com.bellator.nr3akom.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerMinFragment  extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, the same convention DatePickerDialog takes and onDateSet
        // hands back.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog newDatePicker = new DatePickerDialog(getActivity(), this, year, month, day);

        // c is shifted and restored in place. Its millis are read at each setMinDate call.
        c.add(Calendar.YEAR, -80);
        newDatePicker.getDatePicker().setMinDate(c.getTimeInMillis());
        c.add(Calendar.YEAR, 80);
        newDatePicker.getDatePicker().setMinDate(c.getTimeInMillis());

        return newDatePicker;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onDateSet(DatePicker view, int year, int month, int day) {
        SimpleDateFormat dateFormat;
        Calendar cal = Calendar.getInstance();
        // set with six fields leaves MILLISECOND untouched, so zeroing the time first makes the
        // chosen date exactly midnight with no leftover milliseconds from the current time.
        cal.setTimeInMillis(0);
        cal.set(year, month, day, 0, 0, 0);
        Date chosenDate = cal.getTime();
        // A fixed US English locale keeps the formatted digits ASCII whatever the device language;
        // with the MM pattern the zero-based month 0 is written as 01.
        Locale locale = new Locale("en", "US");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        String dateTime = dateFormat.format(chosenDate)+"";
        Log.e("yea//",dateTime+"");
        // The host activity's layout must hold a TextView with this id; if findViewById finds
        // none, the next line throws.
        TextView DateTxt = (TextView) getActivity().findViewById(R.id.DateTxt);
        DateTxt.setText(dateTime);
        DateTxt.setError(null);

    }
}
