/*
 * Splits each column's share of the spacing between its left and right sides by column index.
 * Every cell then gets the same total width and all gaps are equal.
 */
package uz.invideo.mobile.invideo.utils.decorators;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around the cells of a grid with the given number of columns: every cell has
 * the spacing on each side and between neighbours.
 */
public class GridDecorator extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int spanCount;

    public GridDecorator(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // With spacing 12 and 3 columns: column 0 gets left 12, right 4; column 1 gets 8 and 8;
        // column 2 gets 4 and 12. Each gap between neighbours is 4 + 8 = 12.
        int column = position % spanCount;
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first row gets a top edge; each row's bottom gives the gap below it.
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
