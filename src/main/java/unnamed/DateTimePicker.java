/*
 * Lets the user pick a date and then a time in two chained dialogs and passes the combined moment
 * to the Builder's listener. Builder holds the fragment manager, listener, start date, earliest
 * date and clock-format flags, and build() wraps it unchanged. show() puts that Builder into a new
 * PickerFragment and shows it under the tag "date_time_picker". The fragment builds the date
 * dialog, and picking a date opens the time dialog; both write into one shared Calendar.
 * Cancelling the date dialog reports onDateTimeCancel.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and then a time (a date dialog followed by a time dialog) and reports the result
 * to the listener; dates before minDate cannot be picked.
 */
public class DateTimePicker {

    public static class Builder {
        public final FragmentManager fragmentManager;
        public DateTimeListener listener;
        public Date initialDate;
        public Date minDate;
        /**
         * The time dialog uses a 24-hour clock unless fixedTimeFormat is true and use24HourTime is
         * false; for example fixedTimeFormat false gives 24 hours whatever use24HourTime holds.
         */
        public boolean fixedTimeFormat;
        public boolean use24HourTime;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public DateTimePicker build() {
            return new DateTimePicker(this);
        }
    }

    public final Builder params;

    public DateTimePicker(Builder params) {
        this.params = params;
    }

    public void show() {
        PickerFragment fragment = new PickerFragment();
        // The Builder goes in through a plain field, not the arguments bundle, so it is not kept
        // in saved instance state.
        fragment.params = params;
        fragment.show(params.fragmentManager, "date_time_picker");
    }

    public static class PickerFragment extends DialogFragment {
        public Builder params;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A picker restored after its screen was made anew has no listener, so it is closed.
            if (params == null) dismiss();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The date and the time listener share this one Calendar, so the time dialog opens on
            // its hour and minute: the start date's, or now when none is given.
            final Calendar calendar = Calendar.getInstance();
            if (params != null && params.initialDate != null) calendar.setTime(params.initialDate);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker's month is zero-based like Calendar's, and this set leaves hour,
                    // minute and seconds as they were.
                    calendar.set(year, month, dayOfMonth);
                    // This time dialog is shown on its own and is not the fragment's dialog, so
                    // cancelling it does not reach onCancel below.
                    new TimePickerDialog(view.getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Seconds and milliseconds from the start date or from now stay in the
                            // reported time.
                            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calendar.set(Calendar.MINUTE, minute);
                            if (params != null && params.listener != null) params.listener.onDateTimeSet(calendar.getTime());
                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                            params == null || !params.fixedTimeFormat || params.use24HourTime).show();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // minDate, in epoch milliseconds, limits only the date picker; any hour can be chosen
            // on that day.
            if (params != null && params.minDate != null) dialog.getDatePicker().setMinDate(params.minDate.getTime());
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (params != null && params.listener != null) params.listener.onDateTimeCancel();
        }
    }
}
