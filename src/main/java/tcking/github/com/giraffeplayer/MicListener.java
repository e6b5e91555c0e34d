/*
 * Declares two no-argument callbacks: one for activation and one for deactivation.
 */
package tcking.github.com.giraffeplayer;

public interface MicListener {
    void onMicActivated();

    void onMicDeactivated();
}
