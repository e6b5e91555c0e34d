/*
 * Callbacks for a tap and for a long press on the row at a position.
 */
package uz.invideo.mobile.invideo.utils.adapters;

public interface OnClickListener {
    void onClick(int position);
    void onLongClick(int position);
}
