/*
 * Stand-in for GiraffePlayer (tcking.github.com.giraffeplayer.GiraffePlayer), the video player of the
 * camera screen. It shows no video: it keeps the URL, speed, live flag, playing state and
 * position (advancing with the clock while playing), calls PlayPause on play/start and pause, and fills
 * the activity's player box (FrameLayout "app_video_box") with a status text, plain PTZ buttons and a
 * mic button when those are turned on.
 */
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A player bound to the activity's "app_video_box".
 */
public class GiraffePlayer {

    /** Error code given to OnErrorListener when the address cannot be opened. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /** Labels of the PTZ buttons, in the order up, down, left, right, zoom in, zoom out. */
    public static final String LABEL_UP = "Up";
    public static final String LABEL_DOWN = "Down";
    public static final String LABEL_LEFT = "Left";
    public static final String LABEL_RIGHT = "Right";
    public static final String LABEL_ZOOM_IN = "Zoom in";
    public static final String LABEL_ZOOM_OUT = "Zoom out";
    /** Label of the mic button while off, and while on. */
    public static final String LABEL_MIC = "Mic";
    public static final String LABEL_MIC_ON = "Mic on";

    /** Mic button mode: pressed = on, released = off; any other mode switches on or off at each tap. */
    public static final int MIC_PUSH_MODE = 0;

    /**
     * Called when a stream cannot be played.
     */
    public interface OnErrorListener {
        void onError(int what, int extra);
    }

    /**
     * The package's OnInfoListener under the player's name; setOnInfoListener takes either.
     */
    public interface OnInfoListener extends tcking.github.com.giraffeplayer.OnInfoListener {
    }

    private final Activity activity;
    private final FrameLayout box;
    private final TextView statusView;
    private FrameLayout ptzPanel;
    private Button micButton;
    private int defaultBoxHeight;

    private String url;
    private float speed = 1.0f;
    private boolean live;
    private boolean playing;
    /** Position in ms when playing last started, or the position while paused. */
    private long basePosition;
    private long startedAt;

    private OnErrorListener onErrorListener;
    private PlayPause playPauseListener;
    private PtzListener ptzListener;
    private MicListener micListener;
    private int micMode = MIC_PUSH_MODE;
    private boolean micActive;

    public GiraffePlayer(Activity activity) {
        this.activity = activity;
        int id = activity.getResources().getIdentifier("app_video_box", "id", activity.getPackageName());
        View found = id != 0 ? activity.findViewById(id) : null;
        if (!(found instanceof FrameLayout)) {
            throw new IllegalStateException("The activity has no FrameLayout with id app_video_box");
        }
        box = (FrameLayout) found;
        ViewGroup.LayoutParams lp = box.getLayoutParams();
        defaultBoxHeight = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;

        statusView = new TextView(activity);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        statusView.setVisibility(View.GONE);
        box.addView(statusView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Maps a video resolution to a quality level by pixel count: 0 unknown, 1 below 720p, 2 from 720p,
     * 3 from 1080p. Levels 2 and 3 are decoded in hardware.
     */
    public static int getQualityFromResolution(int width, int height) {
        long pixels = (long) width * height;
        if (width <= 0 || height <= 0) {
            return 0;
        } else if (pixels < 1280L * 720L) {
            return 1;
        } else if (pixels < 1920L * 1080L) {
            return 2;
        } else {
            return 3;
        }
    }

    // ----- playback -----

    /**
     * Opens the address and starts playing it from the beginning at the given speed.
     */
    public void play(String url, float speed, int quality) {
        this.url = url;
        this.speed = speed;
        this.basePosition = 0;
        this.playing = false;
        statusView.setVisibility(View.GONE);
        // Only a null address or one without a scheme fails here, and it is reported at once
        // through onErrorListener; GiraffePlayer gets its errors from the decoder while the stream
        // is opened and played.
        if (url == null || Uri.parse(url).getScheme() == null) {
            if (onErrorListener != null) {
                onErrorListener.onError(MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        startPlaying();
    }

    /**
     * Resumes the current address where it was paused.
     */
    public void start() {
        if (url != null && !playing) {
            startPlaying();
        }
    }

    private void startPlaying() {
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (playPauseListener != null) {
            playPauseListener.onPlay();
        }
    }

    public void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
            if (playPauseListener != null) {
                playPauseListener.onPause();
            }
        }
    }

    /**
     * Stops playback; the address is kept, the position goes back to 0.
     */
    public void stop() {
        playing = false;
        basePosition = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Playback position in ms. */
    public int getCurrentPosition() {
        if (!playing) {
            return (int) basePosition;
        }
        // The position is worked out from the clock and the speed: a base of 1000 ms, then 2000 ms
        // played at speed 1.5, gives 1000 + 2000 × 1.5 = 4000. GiraffePlayer reads the position
        // from its video view instead.
        return (int) (basePosition + (SystemClock.uptimeMillis() - startedAt) * speed);
    }

    /**
     * showControlPanel is ignored here, whereas in GiraffePlayer true also shows the control bar.
     */
    public void seekTo(int msec, boolean showControlPanel) {
        basePosition = Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
    }

    public void live(boolean isLive) {
        this.live = isLive;
    }

    public boolean isLive() {
        return live;
    }

    /** The address last given to play, or null. */
    public String getUrl() {
        return url;
    }

    /** Delay, scale and navigation icon concern the picture, which the stand-in doesn't show. */
    public void setMinimalDelay() {
    }

    public void setScaleType(String scaleType) {
    }

    public void setShowNavIcon(boolean show) {
    }

    /**
     * In landscape the player box takes the whole height; in portrait it gets its layout height back.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the box height changes here; GiraffePlayer also switches the window to full screen
        // in landscape and back in portrait.
        ViewGroup.LayoutParams lp = box.getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.height = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ViewGroup.LayoutParams.MATCH_PARENT : defaultBoxHeight;
        box.setLayoutParams(lp);
    }

    // ----- listeners -----

    public GiraffePlayer onError(OnErrorListener listener) {
        this.onErrorListener = listener;
        return this;
    }

    /** The stand-in plays nothing, so it has no info to report. */
    public GiraffePlayer setOnInfoListener(tcking.github.com.giraffeplayer.OnInfoListener listener) {
        return this;
    }

    public void setPlayPauseListener(PlayPause listener) {
        this.playPauseListener = listener;
    }

    /**
     * Shows the text over the player box.
     */
    public void showStatus(String statusText) {
        statusView.setText(statusText);
        statusView.setVisibility(View.VISIBLE);
        statusView.bringToFront();
    }

    // ----- PTZ -----

    /**
     * Shows (true) or removes (false) the PTZ buttons. Pressing a button calls its direction,
     * releasing it calls actionStop; a click (performClick) does both.
     */
    public void ptzControlled(boolean enabled, PtzListener listener) {
        this.ptzListener = enabled ? listener : null;
        if (!enabled) {
            if (ptzPanel != null) {
                box.removeView(ptzPanel);
                ptzPanel = null;
            }
            return;
        }
        if (ptzPanel != null) {
            return;
        }
        ptzPanel = new FrameLayout(activity);
        addPtzButton(LABEL_UP, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0);
        addPtzButton(LABEL_DOWN, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 1);
        addPtzButton(LABEL_LEFT, Gravity.CENTER_VERTICAL | Gravity.START, 2);
        addPtzButton(LABEL_RIGHT, Gravity.CENTER_VERTICAL | Gravity.END, 3);
        addPtzButton(LABEL_ZOOM_IN, Gravity.TOP | Gravity.END, 4);
        addPtzButton(LABEL_ZOOM_OUT, Gravity.BOTTOM | Gravity.END, 5);
        box.addView(ptzPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (micButton != null) {
            micButton.bringToFront();
        }
    }

    private void addPtzButton(String label, int gravity, final int action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        ptzAction(action);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        ptzAction(-1);
                        return true;
                    default:
                        return true;
                }
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ptzAction(action);
                ptzAction(-1);
            }
        });
        ptzPanel.addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    private void ptzAction(int action) {
        PtzListener l = ptzListener;
        if (l == null) {
            return;
        }
        switch (action) {
            case 0:
                l.actionUp();
                break;
            case 1:
                l.actionDown();
                break;
            case 2:
                l.actionLeft();
                break;
            case 3:
                l.actionRight();
                break;
            case 4:
                l.actionZoomIn();
                break;
            case 5:
                l.actionZoomOut();
                break;
            default:
                l.actionStop();
                break;
        }
    }

    // ----- microphone -----

    /**
     * Shows (true) or removes (false) the mic button. In MIC_PUSH_MODE (0) pressing it calls
     * onMicActivated and releasing it onMicDeactivated; in any other mode each tap switches
     * between the two.
     */
    public void setMicEnabled(boolean enabled, MicListener listener, int mode) {
        if (!enabled) {
            if (micActive) {
                setMicActive(false);
            }
            if (micButton != null) {
                box.removeView(micButton);
                micButton = null;
            }
            return;
        }
        this.micListener = listener;
        this.micMode = mode;
        if (micButton == null) {
            micButton = new Button(activity);
            micButton.setAllCaps(false);
            micButton.setText(LABEL_MIC);
            micButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (micMode != MIC_PUSH_MODE) {
                        return false;
                    }
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setPressed(true);
                            setMicActive(true);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.setPressed(false);
                            setMicActive(false);
                            return true;
                        default:
                            return true;
                    }
                }
            });
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (micMode == MIC_PUSH_MODE) {
                        setMicActive(true);
                        setMicActive(false);
                    } else {
                        setMicActive(!micActive);
                    }
                }
            });
            box.addView(micButton, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.START));
        }
    }

    private void setMicActive(boolean active) {
        micActive = active;
        if (micButton != null) {
            micButton.setActivated(active);
            micButton.setText(active ? LABEL_MIC_ON : LABEL_MIC);
        }
        MicListener l = micListener;
        if (l != null) {
            if (active) {
                l.onMicActivated();
            } else {
                l.onMicDeactivated();
            }
        }
    }
}
