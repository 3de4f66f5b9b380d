/*
 * Shows a dialog with two NumberPickers for month (1 to 12) and year (1960 to the current year)
 * and reports the chosen pair through a DatePickerDialog.OnDateSetListener. setArguments may set
 * the starting year and month from a "birthday" time in milliseconds before onCreateDialog reads
 * them into the pickers. onStart sizes and centres the window from dimension resources. Confirm
 * sends the values and closes the dialog; cancel only closes it.
 */
package com.belsalin.auth.popup;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taldaro.brc.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

public class YearMonthPickerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * This is the year picker's lowest value; its highest is the current year, read when the
     * dialog is built.
     */
    private static final int MIN_YEAR = 1960;

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    public int year = 2007;
    /**
     * The default month is one-based, matching the month picker's range of 1 to 12.
     */
    public int month = 5;

    private DatePickerDialog.OnDateSetListener dateSetListener;

    private String formatMonth(int value) {
        return String.format(
                getContext().getResources().getString(R.string.auth_month),
                value);
    }

    private String formatYear(int value) {
        return String.format(
                getContext().getResources().getString(R.string.auth_year),
                value);
    }

    /**
     * Changes the picker's selection divider through reflection on a private field. Any failure,
     * such as the field not existing on this platform, is swallowed, and the default divider
     * stays.
     */
    private void tintDivider(NumberPicker picker) {
        if (picker == null) {
            return;
        }
        try {
            Field selectionDivider = picker.getClass().getDeclaredField("mSelectionDivider");
            selectionDivider.setAccessible(true);
            selectionDivider.set(picker, new ColorDrawable(
                    getContext().getResources().getColor(R.color.theme_color_input_border)));
            picker.invalidate();
        } catch (Exception ignored) {
        }
    }

    /**
     * Hides the picker's first child view, if there is one, while keeping its space in the layout.
     */
    private void hideFirstChild(NumberPicker picker) {
        final View view = picker.getChildAt(0);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    private Calendar calendarFromMillis(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }

    /**
     * see {@link DatePickerDialog.OnDateSetListener#onDateSet}
     */
    public void setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        dateSetListener = listener;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        final Calendar calendar = calendarFromMillis(args.getLong("birthday"));
        final int year = calendar.get(Calendar.YEAR);
        // Only birthdays with a year strictly between 1980 and 2018 replace the defaults. A
        // missing key reads as 0, which is 1970 in GMT, so the defaults stay.
        if (year > 1980 && year < 2018) {
            this.year = year;
            // NumberPicker value starts from 1, while Calendar.MONTH starts from 0
            this.month = 1 + calendar.get(Calendar.MONTH);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The size is applied in onStart, once the dialog's window exists, with sizes taken from
        // dimension resources.
        final int width = (int) getContext().getResources()
                .getDimension(R.dimen.year_month_dialog_width);
        final int height = (int) getContext().getResources()
                .getDimension(R.dimen.year_month_dialog_height);
        final Window dialogWindow = getDialog().getWindow();
        dialogWindow.setLayout(width, height);
        dialogWindow.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm:
                // The listener is called with a null view, a one-based month and day 0, so
                // receivers must not read the view or treat the month as Calendar-based. The
                // listener must be set before confirm is tapped, because it is called without a
                // null check.
                dateSetListener.onDateSet(
                        null, yearPicker.getValue(), monthPicker.getValue(), 0);
                getDialog().cancel();
                break;
            case R.id.cancel:
                getDialog().cancel();
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_year_month_picker, null);

        view.findViewById(R.id.confirm).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        monthPicker = view.findViewById(R.id.picker_month);
        yearPicker = view.findViewById(R.id.picker_year);

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // The month and year fields are read here, so setArguments must run before the dialog is
        // created to have any effect.
        monthPicker.setValue(month);
        monthPicker.setFormatter(this::formatMonth);
        hideFirstChild(monthPicker);
        tintDivider(monthPicker);

        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        yearPicker.setValue(year);
        yearPicker.setFormatter(this::formatYear);
        hideFirstChild(yearPicker);
        tintDivider(yearPicker);

        builder.setView(view);
        return builder.create();
    }
}
