/*
 * Mutable holder pairing a Wi-Fi scan result with a bitmap, so a scanned network and the image
 * shown for it travel together; both fields can be replaced after construction.
 */
package uz.invideo.mobile.invideo.utils.helpers;

import android.graphics.Bitmap;
import android.net.wifi.ScanResult;

public class CameraNetwork {
    private ScanResult network;
    private Bitmap image;


    public CameraNetwork(ScanResult network, Bitmap image) {
        this.network = network;
        this.image = image;
    }

    public ScanResult getNetwork() {
        return network;
    }

    public void setNetwork(ScanResult network) {
        this.network = network;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
