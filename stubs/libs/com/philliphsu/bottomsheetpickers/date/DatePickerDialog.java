/*
 * Stand-in for philliphsu bottomsheetpickers' DatePickerDialog: a bottom picker dialog holding a
 * platform DatePicker limited to the builder's min/max dates and year range; OK calls
 * OnDateSetListener.onDateSet with the picked year, month (0-11) and day.
 */
package com.philliphsu.bottomsheetpickers.date;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.philliphsu.bottomsheetpickers.BottomSheetPickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog; make it with {@link Builder}.
 */
public class DatePickerDialog extends BottomSheetPickerDialog {

    /**
     * Told the date picked when OK is pressed; monthOfYear is 0-based.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int monthOfYear;
    private int dayOfMonth;
    private Calendar minDate;
    private Calendar maxDate;
    private int minYear = 1900;
    private int maxYear = 2100;
    private int dayOfWeekHeaderTextColorSelected = 0xFFFFFFFF;

    private DatePicker datePicker;
    private TextView dayOfWeekView;
    private TextView dateView;
    private TextView yearView;

    @Override
    protected View onCreateHeaderView(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        yearView = new TextView(context);
        yearView.setTextColor(headerTextColorUnselected);
        yearView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dayOfWeekView = new TextView(context);
        dayOfWeekView.setTextColor(dayOfWeekHeaderTextColorSelected);
        dayOfWeekView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dateView = new TextView(context);
        dateView.setTextColor(headerTextColorSelected);
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        dateView.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(yearView);
        header.addView(dayOfWeekView);
        header.addView(dateView);
        return header;
    }

    @Override
    protected View onCreatePickerView(Context context) {
        // Spinner mode: the dialog's own header shows the picked date.
        datePicker = new DatePicker(context, null, 0, 0);
        // The library's date picker shows a month grid and a scrollable year list; this stub uses
        // the platform spinners, so only the header and the limits match.
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(minYear, Calendar.JANUARY, 1);
        if (minDate != null && minDate.after(min)) {
            min = minDate;
        }
        Calendar max = Calendar.getInstance();
        max.clear();
        max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        if (maxDate != null && maxDate.before(max)) {
            max = maxDate;
        }
        datePicker.setMinDate(min.getTimeInMillis());
        datePicker.setMaxDate(max.getTimeInMillis());
        datePicker.init(year, monthOfYear, dayOfMonth, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                showDate(y, m, d);
            }
        });
        showDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        return datePicker;
    }

    private void showDate(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m, d);
        yearView.setText(String.valueOf(y));
        dayOfWeekView.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(c.getTime()));
        dateView.setText(new SimpleDateFormat("d MMM", Locale.getDefault()).format(c.getTime()));
    }

    @Override
    protected void onOkClicked() {
        if (listener != null) {
            listener.onDateSet(this, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
    }

    /**
     * Builds a DatePickerDialog that starts on the given date; colours are ARGB values.
     */
    public static class Builder extends BottomSheetPickerDialog.Builder<Builder> {
        private final OnDateSetListener listener;
        private final int year;
        private final int monthOfYear;
        private final int dayOfMonth;
        private Calendar minDate;
        private Calendar maxDate;
        private int minYear = 1900;
        private int maxYear = 2100;
        private int dayOfWeekHeaderTextColorSelected = 0xFFFFFFFF;

        public Builder(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
            this.listener = listener;
            this.year = year;
            this.monthOfYear = monthOfYear;
            this.dayOfMonth = dayOfMonth;
        }

        /** Earliest date that can be picked. */
        public Builder setMinDate(Calendar calendar) {
            this.minDate = calendar;
            return this;
        }

        /** Latest date that can be picked. */
        public Builder setMaxDate(Calendar calendar) {
            this.maxDate = calendar;
            return this;
        }

        /** Years that can be picked, both included; min and max dates narrow them further. */
        public Builder setYearRange(int minYear, int maxYear) {
            if (maxYear < minYear) {
                throw new IllegalArgumentException("Year end must be larger than or equal to year start");
            }
            this.minYear = minYear;
            this.maxYear = maxYear;
            return this;
        }

        /** Colour of the day-of-week line of the header. */
        public Builder setDayOfWeekHeaderTextColorSelected(int color) {
            this.dayOfWeekHeaderTextColorSelected = color;
            return this;
        }

        /** For the day-of-week header when it is not the selected part; this header has none. */
        public Builder setDayOfWeekHeaderTextColorUnselected(int color) {
            // The colour is dropped here, while the library uses it for the day-of-week header
            // text.
            return this;
        }

        @Override
        public DatePickerDialog build() {
            DatePickerDialog dialog = new DatePickerDialog();
            applyTo(dialog);
            dialog.listener = listener;
            dialog.year = year;
            dialog.monthOfYear = monthOfYear;
            dialog.dayOfMonth = dayOfMonth;
            dialog.minDate = minDate;
            dialog.maxDate = maxDate;
            dialog.minYear = minYear;
            dialog.maxYear = maxYear;
            dialog.dayOfWeekHeaderTextColorSelected = dayOfWeekHeaderTextColorSelected;
            return dialog;
        }
    }
}
