/*
 * Stand-in for philliphsu bottomsheetpickers' BottomSheetTimePickerDialog: the base of the time picker
 * dialogs, holding the start time, the 12/24-hour mode and the OnTimeSetListener that OK calls.
 */
package com.philliphsu.bottomsheetpickers.time;

import android.view.ViewGroup;

import com.philliphsu.bottomsheetpickers.BottomSheetPickerDialog;

/**
 * Base of the time picker dialogs.
 */
public abstract class BottomSheetTimePickerDialog extends BottomSheetPickerDialog {

    /**
     * Told the time picked when OK is pressed; viewGroup is the picker, hourOfDay is 0-23.
     */
    public interface OnTimeSetListener {
        void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute);
    }

    protected OnTimeSetListener onTimeSetListener;
    protected int initialHourOfDay;
    protected int initialMinute;
    protected boolean is24HourMode;

    /** Hands the picked time to the listener. */
    protected void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute) {
        if (onTimeSetListener != null) {
            onTimeSetListener.onTimeSet(viewGroup, hourOfDay, minute);
        }
    }
}
