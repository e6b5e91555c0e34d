/*
 * Callback contract for handing over one block of 16-bit audio samples.
 */
package uz.invideo.mobile.invideo.utils.mic;

public interface AudioDataReceivedListener {
    void onAudioDataReceived(short[] data);
}
