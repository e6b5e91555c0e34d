/*
 * Stand-in for philliphsu bottomsheetpickers' GridTimePickerDialog: a bottom picker dialog holding a
 * platform TimePicker in 12- or 24-hour mode under a header that shows the picked time; OK calls
 * OnTimeSetListener.onTimeSet(picker, hourOfDay, minute).
 */
package com.philliphsu.bottomsheetpickers.time.grid;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.philliphsu.bottomsheetpickers.BottomSheetPickerDialog;
import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

import java.util.Locale;

/**
 * Time picker dialog; make it with {@link Builder}.
 */
public class GridTimePickerDialog extends BottomSheetTimePickerDialog {

    private int timeSeparatorColor = 0x8AFFFFFF;
    private int amPmTextColorSelected = 0xFFFFFFFF;

    private TimePicker timePicker;
    private TextView hourView;
    private TextView minuteView;
    private TextView amPmView;

    @Override
    protected View onCreateHeaderView(Context context) {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        hourView = headerText(context, headerTextColorSelected, 40);
        TextView separator = headerText(context, timeSeparatorColor, 40);
        separator.setText(":");
        minuteView = headerText(context, headerTextColorUnselected, 40);
        amPmView = headerText(context, amPmTextColorSelected, 16);
        amPmView.setPadding((int) (8 * context.getResources().getDisplayMetrics().density), 0, 0, 0);
        amPmView.setVisibility(is24HourMode ? View.GONE : View.VISIBLE);
        header.addView(hourView);
        header.addView(separator);
        header.addView(minuteView);
        header.addView(amPmView);
        return header;
    }

    private static TextView headerText(Context context, int color, int sizeSp) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    @Override
    protected View onCreatePickerView(Context context) {
        // Spinner mode: the dialog's own header shows the picked time.
        timePicker = new TimePicker(context, null, 0, 0);
        // The library's picker picks from grids of hour and then minute buttons; this stub uses
        // the platform spinner picker, so only the header and the reported values match.
        timePicker.setIs24HourView(is24HourMode);
        timePicker.setHour(initialHourOfDay);
        timePicker.setMinute(initialMinute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                showTime(hourOfDay, minute);
            }
        });
        showTime(timePicker.getHour(), timePicker.getMinute());
        return timePicker;
    }

    private void showTime(int hourOfDay, int minute) {
        int hour = hourOfDay;
        if (!is24HourMode) {
            hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
            amPmView.setText(hourOfDay < 12 ? "AM" : "PM");
        }
        hourView.setText(String.format(Locale.getDefault(), is24HourMode ? "%02d" : "%d", hour));
        minuteView.setText(String.format(Locale.getDefault(), "%02d", minute));
    }

    @Override
    protected void onOkClicked() {
        onTimeSet(timePicker, timePicker.getHour(), timePicker.getMinute());
    }

    /**
     * Builds a GridTimePickerDialog that starts at the given time; colours are ARGB values.
     */
    public static class Builder extends BottomSheetPickerDialog.Builder<Builder> {
        private final OnTimeSetListener listener;
        private final int hourOfDay;
        private final int minute;
        private final boolean is24HourMode;
        private int timeSeparatorColor = 0x8AFFFFFF;
        private int amPmTextColorSelected = 0xFFFFFFFF;

        public Builder(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
            this.listener = listener;
            this.hourOfDay = hourOfDay;
            this.minute = minute;
            this.is24HourMode = is24HourMode;
        }

        /** Colour of the ":" between hour and minute in the header. */
        public Builder setTimeSeparatorColor(int color) {
            this.timeSeparatorColor = color;
            return this;
        }

        /** Colour of the AM/PM label in the header (12-hour mode). */
        public Builder setAmPmTextColorSelected(int color) {
            this.amPmTextColorSelected = color;
            return this;
        }

        /** For an AM/PM label that is not selected; the header shows only the selected one. */
        public Builder setAmPmTextColorUnselected(int color) {
            return this;
        }

        /** For half-day buttons; the platform TimePicker draws its own. */
        public Builder setHalfDayButtonColorSelected(int color) {
            // Both half-day setters drop their argument, while the library colours its AM/PM
            // buttons with it.
            return this;
        }

        /** For half-day buttons; the platform TimePicker draws its own. */
        public Builder setHalfDayButtonColorUnselected(int color) {
            return this;
        }

        @Override
        public GridTimePickerDialog build() {
            GridTimePickerDialog dialog = new GridTimePickerDialog();
            applyTo(dialog);
            dialog.onTimeSetListener = listener;
            dialog.initialHourOfDay = hourOfDay;
            dialog.initialMinute = minute;
            dialog.is24HourMode = is24HourMode;
            dialog.timeSeparatorColor = timeSeparatorColor;
            dialog.amPmTextColorSelected = amPmTextColorSelected;
            return dialog;
        }
    }
}
