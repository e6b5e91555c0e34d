/*
 * Declares one callback with the current speed, the new speed and an integer mode.
 */
package tcking.github.com.giraffeplayer;

public interface PlaybackSpeedListener {
    void onSpeedChanged(float currentSpeed, float newSpeed, int mode);
}
