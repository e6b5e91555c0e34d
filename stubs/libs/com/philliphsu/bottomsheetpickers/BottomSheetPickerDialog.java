/*
 * Stand-in for philliphsu bottomsheetpickers' BottomSheetPickerDialog: the base of the date and time
 * pickers. A support DialogFragment shown at the bottom of the screen whose view is a coloured header,
 * the subclass's platform picker and an OK button (id android.R.id.button1) that hands the picked
 * value to the subclass's listener and dismisses the dialog.
 */
package com.philliphsu.bottomsheetpickers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Base of the picker dialogs; subclasses make the header and the picker and report the value.
 */
public abstract class BottomSheetPickerDialog extends DialogFragment {

    private static final int DEFAULT_ACCENT = 0xFF009688;

    protected int accentColor;
    protected int headerTextColorSelected = Color.WHITE;
    protected int headerTextColorUnselected = 0x8AFFFFFF;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (accentColor == 0) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
            accentColor = a.getColor(0, DEFAULT_ACCENT);
            a.recycle();
        }
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        View header = onCreateHeaderView(context);
        header.setBackgroundColor(accentColor);
        int pad = (int) (16 * density);
        header.setPadding(pad, pad, pad, pad);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(onCreatePickerView(context), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) root.getChildAt(1).getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

        Button ok = new Button(context);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setTextColor(accentColor);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
                dismiss();
            }
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.END;
        root.addView(ok, okParams);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sits at the bottom of the screen, full width, like a bottom sheet.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // The library's dialog is a design-library BottomSheetDialogFragment; this stub is a
            // plain dialog pinned to the bottom edge by window gravity, so it has no bottom sheet
            // behaviour such as being swiped down to dismiss.
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The coloured header that shows the picked value. */
    protected abstract View onCreateHeaderView(Context context);

    /** The picker itself. */
    protected abstract View onCreatePickerView(Context context);

    /** OK was pressed: report the picked value to the listener. */
    protected abstract void onOkClicked();

    /**
     * Settings shared by the pickers' builders; colours are ARGB values. B is the builder itself, so
     * calls chain.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        protected int accentColor;
        protected int headerTextColorSelected = Color.WHITE;
        protected int headerTextColorUnselected = 0x8AFFFFFF;

        /** Colour of the header background and the OK button text. */
        public B setAccentColor(int color) {
            this.accentColor = color;
            return (B) this;
        }

        /** Colour of the header text that shows the picked value. */
        public B setHeaderTextColorSelected(int color) {
            this.headerTextColorSelected = color;
            return (B) this;
        }

        /** Colour of the secondary header text. */
        public B setHeaderTextColorUnselected(int color) {
            this.headerTextColorUnselected = color;
            return (B) this;
        }

        public abstract BottomSheetPickerDialog build();

        /** Copies the shared settings into a new dialog. */
        protected void applyTo(BottomSheetPickerDialog dialog) {
            dialog.accentColor = accentColor;
            dialog.headerTextColorSelected = headerTextColorSelected;
            dialog.headerTextColorUnselected = headerTextColorUnselected;
        }
    }
}
