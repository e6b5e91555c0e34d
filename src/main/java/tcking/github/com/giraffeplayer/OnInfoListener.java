/*
 * Declares one callback that receives two integer codes, named what and extra.
 */
package tcking.github.com.giraffeplayer;

public interface OnInfoListener {
    void onInfo(int what, int extra);
}
