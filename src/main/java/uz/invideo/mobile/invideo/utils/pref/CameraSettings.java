/*
 * Holds a stream type, microphone volume, recording mode and grid-view flag as one value that
 * PreferencesController saves and rebuilds; only grid_view can change after construction.
 */
package uz.invideo.mobile.invideo.utils.pref;

public class CameraSettings {
    private int stream_type;
    private float mic_volume;
    private int rec_mode;
    private boolean grid_view;

    /**
     * Values for stream_type; PreferencesController.loadCameraSettings falls back to 0, which is
     * RTMP_TYPE.
     */
    public final static int RTMP_TYPE = 0;
    public final static int HLS_TYPE = 1;

    /**
     * Values for rec_mode; the stored default is 1, which is HOLD_MODE.
     */
    public final static int PUSH_MODE = 0;
    public final static int HOLD_MODE = 1;

    /**
     * Leaves grid_view false.
     */
    public CameraSettings(int _stream_type, float _mic_volume, int _rec_mode){
        stream_type = _stream_type;
        mic_volume = _mic_volume;
        rec_mode = _rec_mode;
    }

    public CameraSettings(int _stream_type, float _mic_volume, int _rec_mode, boolean grid_view){
        stream_type = _stream_type;
        mic_volume = _mic_volume;
        rec_mode = _rec_mode;
        this.grid_view =  grid_view;
    }

    public int getStream_type() {
        return stream_type;
    }

    public float getMic_volume() {
        return mic_volume;
    }

    public int getRec_mode() {
        return rec_mode;
    }

    public void setGrid_view(boolean grid_view) {
        this.grid_view = grid_view;
    }

    public boolean isGrid_view() {
        return grid_view;
    }
}
