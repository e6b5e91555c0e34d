/*
 * A single callback with no arguments and no result, so the implementer alone decides what Back
 * does.
 */
package uz.invideo.mobile.invideo.interfaces;

/**
 * Implemented by screens that handle the Back action themselves.
 */
public interface OnBackPressedListener {
    void onBackPressed();
}
