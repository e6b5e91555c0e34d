/*
 * Callbacks that step fragments call on their host when a step finishes.
 */
package uz.invideo.mobile.invideo.ui;

import uz.invideo.mobile.invideo.utils.helpers.CameraNetwork;
import uz.invideo.mobile.invideo.utils.onvif.Device;

public interface IHomeController {
    void onStep1Completion(Device device, CameraNetwork network);
    void onStep2Completion();
}
