/*
 * Declares two no-argument callbacks: one for play and one for pause.
 */
package tcking.github.com.giraffeplayer;

public interface PlayPause {
    void onPlay();

    void onPause();
}
