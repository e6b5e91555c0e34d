/*
 * Declares seven no-argument callbacks: four directions, zoom in, zoom out and stop.
 */
package tcking.github.com.giraffeplayer;

public interface PtzListener {
    void actionUp();

    void actionDown();

    void actionRight();

    void actionLeft();

    void actionZoomIn();

    void actionZoomOut();

    void actionStop();
}
