/*
 * Shows a date picker dialog that starts from a "birthday" time in milliseconds and passes the
 * picked date to a registered listener. setArguments reads that time in GMT and takes its year,
 * month and day only when the year lies strictly between 1980 and 2015; otherwise the defaults
 * stay. onCreateDialog builds the dialog from these fields, so arguments must be set before the
 * dialog is created.
 */
package com.belsalin.auth.popup;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Defaults used when no argument is given or its year is out of range; month is zero-based, as
     * Calendar and DatePickerDialog use it.
     */
    public int year = 2007;
    public int month = 5;
    public int day = 15;

    public OnDateChosenListener dateListener;

    private Calendar calendarFromMillis(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        // Reading the time in GMT gives the same calendar date on every device, whatever its own
        // time zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }

    public void setDateListener(OnDateChosenListener listener) {
        dateListener = listener;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A missing "birthday" key reads as 0, which is 1970 in GMT; that fails the range check,
        // so the defaults are kept.
        Calendar calendar = calendarFromMillis(args.getLong("birthday"));
        final int year = calendar.get(Calendar.YEAR);
        if (year > 1980 && year < 2015) {
            this.year = year;
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // With no listener set, the chosen date is dropped.
        if (dateListener != null) {
            dateListener.onDateChosen(year, month, day);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Caps the picker at the current moment, so no future date can be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    public interface OnDateChosenListener {

        void onDateChosen(int year, int month, int day);

    }
}
