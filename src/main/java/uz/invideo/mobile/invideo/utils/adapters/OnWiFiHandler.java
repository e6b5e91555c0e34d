/*
 * Callback for when a Wi-Fi password has been entered.
 */
package uz.invideo.mobile.invideo.utils.adapters;

public interface OnWiFiHandler {
    void onPasswordEntered();
}
