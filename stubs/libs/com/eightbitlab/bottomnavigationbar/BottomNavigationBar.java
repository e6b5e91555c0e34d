/*
 * Stand-in for eightbitlab bottomnavigationbar's BottomNavigationBar: a horizontal row of tabs (icon
 * over title). Tapping a tab that is not selected selects it and calls OnSelectListener.onSelect;
 * selectTab selects without calling the listener. The first tab added starts selected.
 */
package com.eightbitlab.bottomnavigationbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bottom bar of tabs; child i is the view of tab i (an icon over a title). The selected tab is drawn
 * in the theme's primary colour, the others in grey.
 */
public class BottomNavigationBar extends LinearLayout {

    private static final int FALLBACK_SELECTED_COLOR = 0xFF212121;
    private static final int UNSELECTED_COLOR = 0xFF9E9E9E;

    /**
     * Told the position of a tab the user selected.
     */
    public interface OnSelectListener {
        void onSelect(int position);
    }

    private final int selectedColor;
    private OnSelectListener onSelectListener;
    private int selectedPosition = -1;

    public BottomNavigationBar(Context context) {
        this(context, null);
    }

    public BottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The selected tab takes the theme's primary colour.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        selectedColor = a.getColor(0, FALLBACK_SELECTED_COLOR);
        a.recycle();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    /**
     * Appends a tab; the first one becomes the selected tab.
     */
    public void addTab(BottomBarItem item) {
        final int position = getChildCount();
        float density = getResources().getDisplayMetrics().density;

        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        int pad = (int) (6 * density);
        tab.setPadding(pad, pad, pad, pad);
        tab.setClickable(true);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.iconRes);
        tab.addView(icon, new LayoutParams((int) (24 * density), (int) (24 * density)));

        TextView title = new TextView(getContext());
        title.setText(item.titleRes);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == selectedPosition) {
                    return;
                }
                // Selected first, so a listener that calls selectTab has the last word.
                showSelected(position);
                if (onSelectListener != null) {
                    onSelectListener.onSelect(position);
                }
            }
        });

        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        showSelected(selectedPosition < 0 ? 0 : selectedPosition);
    }

    /**
     * Selects the tab without calling the OnSelectListener. There is no animation to run, so
     * animate changes nothing.
     */
    public void selectTab(int position, boolean animate) {
        if (position < 0 || position >= getChildCount()) {
            throw new IndexOutOfBoundsException("No tab at position " + position);
        }
        showSelected(position);
    }

    private void showSelected(int position) {
        selectedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) getChildAt(i);
            int color = i == position ? selectedColor : UNSELECTED_COLOR;
            tab.setSelected(i == position);
            ((ImageView) tab.getChildAt(0)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            ((TextView) tab.getChildAt(1)).setTextColor(color);
        }
    }
}
