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

/**
 * Dialog whose picker spans from 80 years before today up to today, and which writes the chosen
 * day into the host activity's DateTxt view.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog newDatePicker = new DatePickerDialog(getActivity(), this, year, month, day);

        // The same Calendar is shifted back and then forward again, so each bound must be read
        // with getTimeInMillis() before the next add, or both bounds would get one value.
        c.add(Calendar.YEAR, -80);
        newDatePicker.getDatePicker().setMinDate(c.getTimeInMillis());
        // Undoing the shift brings c back to the current moment, which becomes the latest
        // selectable day.
        c.add(Calendar.YEAR, 80);
        newDatePicker.getDatePicker().setMaxDate(c.getTimeInMillis());

        return newDatePicker;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onDateSet(DatePicker view, int year, int month, int day) {
        SimpleDateFormat dateFormat;
        Calendar cal = Calendar.getInstance();
        // Starting from epoch zero clears the milliseconds, because set() below does not touch
        // them. The resulting Date is then exactly midnight of the picked day.
        cal.setTimeInMillis(0);
        // The month from the picker is already zero-based, matching Calendar, so no offset is
        // needed.
        cal.set(year, month, day, 0, 0, 0);
        Date chosenDate = cal.getTime();
        // A fixed en-US locale keeps the digits Western, so the text is always yyyy-MM-dd whatever
        // the device language.
        Locale locale = new Locale("en", "US");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        String dateTime = dateFormat.format(chosenDate)+"";
        Log.e("yea//",dateTime+"");
        // This assumes the host activity's layout has R.id.DateTxt. Clearing its error lets a
        // prior validation message vanish once a date is set.
        TextView DateTxt = (TextView) getActivity().findViewById(R.id.DateTxt);
        DateTxt.setText(dateTime);
        DateTxt.setError(null);

    }
}
