package uz.invideo.mobile.invideo.custom;

/**
 * Callbacks of the {@link TimeRuler}.
 */
public interface ITimeSeekerListener {

    /** Long press on the ruler's footer; gives the current scale resolution in seconds. */
    void onLongPress(int scaleResolution);

    /** A range was selected: start and end in seconds of day, and the duration in seconds. */
    void onRangeSelected(int timeS, int timeE, int archiveTime);

    /** An alert mark was selected: its index, or -1 when there are no alerts. */
    void onAlertSelect(int position);

    /** The playback speed label was tapped; gives the current speed. */
    void onPlaybackSpeedClick(float playbackSpeed);

    /** The ruler was moved to a time: as text and in seconds of day. */
    void onTimeTick(String timeStr, int timeMili);
}
