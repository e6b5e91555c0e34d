/*
 * Shows one camera's live stream or recorded archive, with a time ruler, a list of detected
 * alerts, PTZ controls and a push-to-talk microphone. onCreate reads the camera from the intent
 * and starts two requests: one for a stream address and one for today's alerts. Every stream
 * address, live or archive, arrives as a GET_URL message on the handler. If the camera's system
 * info is still unknown, the handler fetches it first, and GET_SYS_INFO then sets the player up.
 * setupPlayer creates or reconfigures the player and then calls getServerInfo, whose cloud id and
 * server address decide whether micInit enables the microphone. isLive, currentURL, playbackSpeed,
 * archiveCalendar and alerts are shared by all these paths, and each path resets or overwrites
 * some of them.
 */
package uz.invideo.mobile.invideo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.minibugdev.drawablebadge.BadgePosition;
import com.minibugdev.drawablebadge.DrawableBadge;
import com.philliphsu.bottomsheetpickers.BottomSheetPickerDialog;
import com.philliphsu.bottomsheetpickers.date.DatePickerDialog;
import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;
import com.philliphsu.bottomsheetpickers.time.grid.GridTimePickerDialog;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tcking.github.com.giraffeplayer.GiraffePlayer;
import tcking.github.com.giraffeplayer.MicListener;
import tcking.github.com.giraffeplayer.PlayPause;
import tcking.github.com.giraffeplayer.PtzListener;

import uz.invideo.mobile.invideo.api.BasicAPI;
import uz.invideo.mobile.invideo.api.IPEYEBasicService;
import uz.invideo.mobile.invideo.api.pojo.Alert;
import uz.invideo.mobile.invideo.api.pojo.AlertList;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;
import uz.invideo.mobile.invideo.api.pojo.sys.CameraCharacteristics;
import uz.invideo.mobile.invideo.custom.ITimeSeekerListener;
import uz.invideo.mobile.invideo.custom.TimeRuler;
import uz.invideo.mobile.invideo.utils.adapters.AlertListAdapter;
import uz.invideo.mobile.invideo.utils.adapters.OnClickListener;
import uz.invideo.mobile.invideo.utils.db.AlertDB;
import uz.invideo.mobile.invideo.utils.db.PushModel;
import uz.invideo.mobile.invideo.utils.decorators.VerticalSpaceItemDecoration;
import uz.invideo.mobile.invideo.utils.helpers.InternetConnectivity;
import uz.invideo.mobile.invideo.utils.mic.AudioDataReceivedListener;
import uz.invideo.mobile.invideo.utils.mic.RecordingThread;
import uz.invideo.mobile.invideo.utils.pref.CameraSettings;
import uz.invideo.mobile.invideo.utils.pref.PreferencesController;
import uz.invideo.mobile.invideo.utils.sockets.CameraSocketThread;

/**
 * Implements the time and date picker callbacks, so the calendar menu can chain a date pick, a
 * start-time pick and an end-time pick into one archive request.
 */
public class CameraView extends AppCompatActivity implements BottomSheetTimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener{

    /**
     * First child of the content view; every no-connection Snackbar is anchored to it.
     */
    private ViewGroup viewGroup;

    /**
     * Comes from the "camera_object" intent extra and is read without null checks everywhere, so
     * the activity needs it to be present.
     */
    private CameraInfo camera;
    /**
     * Stays null until a successful system-info response; while it is null, setStreamQuality
     * returns 0.
     */
    private CameraCharacteristics characteristics;
    /**
     * Alerts of the current window; set to null when switching to live or picking a new range, and
     * replaced whenever an alert response with code 200 is parsed.
     */
    private AlertList alerts;
    /**
     * getArchive sets this to false as soon as the archive is requested; it picks the error text,
     * the playback speed passed to play() and the ruler's start time.
     */
    private boolean isLive;

    // PTZ settings
    private String PTZAddr;
    /**
     * With PTZAddr and PTZPass, filled by parsePTZParam from the camera's URL before the address
     * request of a PTZ camera; every PTZ command sends all four values.
     */
    private String PTZLogin;
    private String PTZPass;
    private String PTZPort;

    // Variables
    private float playbackSpeed;
    /**
     * Player position saved before a speed change below 10x, so the rebuilt player seeks back to
     * it; setupPlayer sets it to 0 when the previous speed was 10x or more.
     */
    private int onPlaybackChangePosition;
    /**
     * Address at normal speed of what is playing; rewind addresses are never stored here, and null
     * means the next GET_URL response must set the player up.
     */
    private String currentURL;
    /**
     * true while the next time pick is the start of an archive range, false while it is the end.
     */
    private boolean isBeforeTime = true;
    /**
     * Set only by micInit, from the shape of the cloud id; once true, getUrl always asks for RTMP
     * and the settings dialog hides the stream choice.
     */
    private boolean isMicSupported;
    /**
     * Receives copies of recorded audio buffers and is handed to each new CameraSocketThread.
     */
    private Queue<short[]> mQueue=new LinkedList<>();

    // User
    private Integer id;
    /**
     * Together with id and balance, read from the intent with -1 and 0.0 as defaults; these values
     * only decide which menu items and switches are shown.
     */
    private Integer sub_id;
    private Double balance;

    // Archive player
    private Calendar archiveCalendar;
    /**
     * Length in seconds of the range chosen with the two time pickers.
     */
    private long archiveLength;

    /**
     * Created on the first setupPlayer call and reused by later ones; onDestroy stops it and sets
     * it back to null.
     */
    private GiraffePlayer player=null;
    private TimeRuler timeRuler;
    private TextView lastHour;
    private ImageButton playBtn;
    private ImageButton liveBtn;
    /**
     * Hidden together with the time ruler in landscape.
     */
    private RelativeLayout mControlLayout;

    // Dialogs
    private MaterialDialog alertDialog;

    // RecyclerView
    private AlertListAdapter alertsAdapter;
    /**
     * Null until the options menu has been built; badge updates skip the icon while it is null.
     */
    private MenuItem alertsMenuItem;
    /**
     * Retry budget for getUrl failures, shared by every getUrl call in this activity; once three
     * retries are spent, a failure shows a Snackbar instead.
     */
    private int timeout=3;

    // Constants
    private static final int GET_URL=1;
    /**
     * GET_URL carries the stream address in msg.obj; GET_SYS_INFO carries nothing and only signals
     * that the system-info request has finished.
     */
    private static final int GET_SYS_INFO=2;

    /**
     * Made once by micInit and kept; it writes into mQueue through mAudioListener.
     */
    private RecordingThread mRecordingThread;
    /**
     * Replaced on every start of recording, so stopAudioSafe acts on the thread of the latest
     * recording.
     */
    private CameraSocketThread mCameraThread;
    private final int PERMISSIONS_REQUEST_CODE_ACCESS_MIC = 1234;
    /**
     * Set by checkMicPermissions or by the permission result; recording starts only when it is
     * true.
     */
    private boolean isPermissionAccess = false;
    /**
     * Kept as a field because the nested callback in getServerInfo uses it for the second request.
     */
    private BasicAPI api;
    private String mCloudId;
    private String mCloudIp;
    /**
     * true between a mic activation that started recording and the next stopAudioSafe call.
     */
    private boolean isRecorded;

    /**
     * Keeps the play button icon in step when the player itself pauses or resumes, not only when
     * the button is pressed.
     */
    private PlayPause playPauseListner = new PlayPause() {
        @Override
        public void onPause() {
            if (playBtn!=null){
                playBtn.setImageDrawable(ContextCompat.getDrawable(CameraView.this, R.drawable.ic_play_arrow_white_36dp));
            }
        }

        @Override
        public void onPlay() {
            if (playBtn!=null){
                playBtn.setImageDrawable(ContextCompat.getDrawable(CameraView.this, R.drawable.ic_pause_white_36dp));
            }
        }
    };

    /**
     * Built during field initialisation on the thread that creates the activity, so the network
     * callbacks funnel every player setup through that thread's queue.
     */
    private Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what){
                // An address with known characteristics is played at once; otherwise the system
                // info is fetched first, and GET_SYS_INFO plays the address stored here.
                case GET_URL:
                    currentURL= (String) msg.obj;
                    if(characteristics!=null){
                        setupPlayer(currentURL, playbackSpeed);
                    }else{
                        getCameraCharacteristics(camera.getDevcode());
                    }
                    break;
                case GET_SYS_INFO:
                    // No address yet (live was asked for again): GET_URL sets the player up.
                    if(currentURL!=null){
                        setupPlayer(currentURL, playbackSpeed);
                    }
                    break;
            }

            // Returning false lets Handler.handleMessage run as well.
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);

        // The layout's root view, kept as the Snackbar anchor.
        viewGroup = (ViewGroup) ( ( ViewGroup ) findViewById(android.R.id.content) ).getChildAt(0);

        // Start state: live, normal speed, archive calendar at now, no address yet; the adapter
        // starts with no alerts and plays an alert when one is clicked.
        playbackSpeed=1.0f;
        archiveCalendar=Calendar.getInstance();
        isLive=true;
        alertsAdapter = new AlertListAdapter(null, listener);
        currentURL = null;

        // A missing "user_id" or "sub_id" becomes -1 and a missing "balance" becomes 0.0, which
        // hides the calendar item unless id is 1.
        camera= getIntent().getParcelableExtra("camera_object");
        id= getIntent().getIntExtra("user_id", -1);
        sub_id = getIntent().getIntExtra("sub_id", -1);
        balance= getIntent().getDoubleExtra("balance", 0.0);

        // Must come before the two requests, because their callbacks use the ruler, the play
        // button and the adapter set up here.
        viewInit();

        getAlertLive();
        // isMicSupported is still false here, so a non-PTZ camera's first stream type comes from
        // the saved settings.
        getUrl(camera.getDevcode());
    }

    /**
     * Fetches the camera's system info for stream quality; both outcomes post GET_SYS_INFO, so a
     * pending address is always played.
     */
    private void getCameraCharacteristics(String devcode) {
        // Each request builds its own API instance from the service factory; the same happens in
        // every request method below.
        BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
        Call<CameraCharacteristics> getCharasteristics=api.getCameraSysInfo(devcode);
        getCharasteristics.enqueue(new Callback<CameraCharacteristics>() {
            @Override
            public void onResponse(Call<CameraCharacteristics> call, Response<CameraCharacteristics> response) {

                if(response.isSuccessful()){

                    characteristics=response.body();
                }
                // Without the camera's info the player is still set up, at the default quality.
                handler.sendEmptyMessage(GET_SYS_INFO);

            }

            @Override
            public void onFailure(Call<CameraCharacteristics> call, Throwable t) {
                handler.sendEmptyMessage(GET_SYS_INFO);
            }
        });
    }

    private void viewInit(){

        // Toolbar titled with the camera name, with the up arrow handled by onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.camera_view_toolbar);
        toolbar.setTitle(camera.getName());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mControlLayout = (RelativeLayout) findViewById(R.id.controls_container);

        playBtn = (ImageButton) findViewById(R.id.camera_view_play_btn);
        // Toggles the player and keeps the icon and the ruler's pause state in step; a press
        // before any player exists does nothing.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(player!=null){
                    if(player.isPlaying()){
                        player.pause();
                        playBtn.setImageDrawable(ContextCompat.getDrawable(CameraView.this, R.drawable.ic_play_arrow_white_36dp));

                        if(timeRuler!=null){
                            timeRuler.setPause(true);
                        }
                    }else{
                        player.start();
                        playBtn.setImageDrawable(ContextCompat.getDrawable(CameraView.this, R.drawable.ic_pause_white_36dp));

                        if(timeRuler!=null){
                            timeRuler.setPause(false);
                        }
                    }
                }
            }
        });

        liveBtn = (ImageButton) findViewById(R.id.camera_view_live_btn);
        // Any press returns to live, even when already live, which restarts the whole live setup.
        liveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCameraLiveUrl();
            }
        });

        timeRuler = (TimeRuler) findViewById(R.id.camera_view_timeseek);
        // The ruler reports long presses, picked ranges, alert taps, speed taps and time ticks;
        // each either opens a dialog or chooses between archive and live.
        timeRuler.setOnTimeSeekerListener(new ITimeSeekerListener() {

            @Override
            public void onLongPress(int scaleResolution) {

                // The ruler's scale is in seconds; for example 900 / 60 = 15 minutes, which
                // getScalePositionInList turns into list position 1.
                int minutes = (scaleResolution)/60;

                new MaterialDialog.Builder(CameraView.this)
                        .title(R.string.scale_title)
                        .theme(Theme.DARK)
                        .items(R.array.scale_list)
                        .itemsCallbackSingleChoice(getScalePositionInList(minutes), new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                                // Positions 0 to 6 map to 10, 15, 20, 25, 30, 45 and 60 minutes,
                                // in seconds; this must stay in step with getScalePositionInList
                                // and R.array.scale_list.
                                switch (which) {
                                    case 0:
                                        timeRuler.setScaleResolution(600);
                                        break;
                                    case 1:
                                        timeRuler.setScaleResolution(900);
                                        break;
                                    case 2:
                                        timeRuler.setScaleResolution(1200);
                                        break;
                                    case 3:
                                        timeRuler.setScaleResolution(1500);
                                        break;
                                    case 4:
                                        timeRuler.setScaleResolution(1800);
                                        break;
                                    case 5:
                                        timeRuler.setScaleResolution(2700);
                                        break;
                                    case 6:
                                        timeRuler.setScaleResolution(3600);
                                        break;
                                }
                                return true;
                            }
                        })
                        .positiveText(R.string.camera_settings_apply)
                        .show();

            }

            @Override
            public void onRangeSelected(int timeS, int timeE, int archiveTime) {


                if (archiveCalendar != null) {

                    Log.e("onRangeSelected", String.format(Locale.getDefault(), "timeS: %d, timeE: %d, duration: %d", timeS, timeE, archiveTime));

                    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
                    cal.setTimeInMillis(timeS * 1000);

                    archiveCalendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                    archiveCalendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                    archiveCalendar.set(Calendar.SECOND, cal.get(Calendar.SECOND));

                    long mainTime = System.currentTimeMillis();
                    long actualTime = archiveCalendar.getTimeInMillis();

                    // A moment still in the past plays the archive for archiveTime seconds; now or
                    // later switches to live.
                    if (mainTime > actualTime) {

                        // Stored so a later speed change of 10x or more can build a rewind address
                        // for the same window.
                        currentTimestamp = archiveCalendar.getTimeInMillis();
                        currentDuration = archiveTime;
                        getArchive(camera.getDevcode(), archiveCalendar.getTimeInMillis(), archiveTime);
                    } else {

                        getCameraLiveUrl();
                    }

                } else {
                    Log.e("onTimeTick", "archiveCalendar null");
                }
            }
            @Override
            public void onAlertSelect(int position) {
                playSelectedAlert(position);
            }

            @Override
            public void onPlaybackSpeedClick(float playbackSpeed) {
                showPlaybackSpeedDialog(playbackSpeed);
            }

            @Override
            public void onTimeTick(String timeStr, int timeMili) {

                if (archiveCalendar != null) {

                    Calendar startCal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
                    // timeMili is treated as seconds too: it is multiplied by 1000 just like
                    // timeS.
                    startCal.setTimeInMillis(timeMili * 1000);

                    Log.e("ATAT", "milis: " + startCal.getTimeInMillis() + ", " + startCal.get(Calendar.HOUR_OF_DAY) + ", " + startCal.get(Calendar.MINUTE));

                    archiveCalendar.set(Calendar.HOUR_OF_DAY, startCal.get(Calendar.HOUR_OF_DAY));
                    archiveCalendar.set(Calendar.MINUTE, startCal.get(Calendar.MINUTE));
                    archiveCalendar.set(Calendar.SECOND, startCal.get(Calendar.SECOND));

                    Log.e("ATAT", "milis " + System.currentTimeMillis() + ", arch: " + archiveCalendar.getTimeInMillis());

                    long mainTime = System.currentTimeMillis();
                    long actualTime = archiveCalendar.getTimeInMillis();

                    if (mainTime > actualTime) {

                        currentTimestamp = archiveCalendar.getTimeInMillis();
                        currentDuration = 3600;
                        getArchive(camera.getDevcode(), archiveCalendar.getTimeInMillis(), 3600);
                    } else {

                        getCameraLiveUrl();
                    }

                } else {
                    Log.e("onTimeTick", "archiveCalendar null");
                }
            }
        });

    }

    /**
     * Inverse of the scale dialog's mapping; any minute value not listed, including 60, gives
     * position 6.
     */
    private int getScalePositionInList(int minutes) {

        int position;

        if (minutes == 10){
            position=0;
        }else if(minutes==15){
            position=1;
        }else if(minutes==20){
            position=2;
        }else if(minutes==25){
            position=3;
        }else if(minutes==30){
            position=4;
        }else if(minutes==45){
            position=5;
        }else{
            position=6;
        }

        return position;
    }

    /**
     * Position of the exact speed in playback_speed_float_array, or -1 when no entry matches,
     * which leaves the dialog with nothing preselected.
     */
    private int getSpeedPositionInList(float speed) {

        int position=-1;
        String[] speeds = getResources().getStringArray(R.array.playback_speed_float_array);

        for(int i=0;i<speeds.length; i++){
            if(Float.valueOf(speeds[i]).floatValue()==speed){
                position=i;
                break;
            }
        }

        return position;
    }

    /**
     * Qualities 2 and 3 offer the hardware speed list, and any other quality, including 0 for
     * unknown characteristics, offers the software list.
     */
    private void showPlaybackSpeedDialog(float speed) {

        int selectedSpeedPos = getSpeedPositionInList(speed);

        boolean isHW = setStreamQuality(characteristics)==2 || setStreamQuality(characteristics)==3;

        if(!isHW){
            new MaterialDialog.Builder(this)
                    .title(R.string.playback_title)
                    .theme(Theme.DARK)
                    .items(R.array.playback_speed_sw_string_array)
                    .itemsCallbackSingleChoice(selectedSpeedPos, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // Guards against a confirm with nothing selected, since which is then
                            // negative.
                            if(which>=0){
                                String[] speeds = getResources().getStringArray(R.array.playback_speed_sw_float_array);
                                // The ruler is told first so its cursor runs at the new rate when
                                // changeSpeed rebuilds the player.
                                timeRuler.setPlaybackSpeed(Float.parseFloat(speeds[which]));
                                changeSpeed(Float.parseFloat(speeds[which]));
                            }
                            return true;
                        }
                    })
                    .positiveText(R.string.camera_settings_apply)
                    .show();
        }else{
            new MaterialDialog.Builder(this)
                    .title(R.string.playback_title)
                    .theme(Theme.DARK)
                    .items(R.array.playback_speed_hw_string_array)
                    .itemsCallbackSingleChoice(selectedSpeedPos, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            if(which>=0){
                                String[] speeds = getResources().getStringArray(R.array.playback_speed_hw_float_array);
                                timeRuler.setPlaybackSpeed(Float.parseFloat(speeds[which]));
                                changeSpeed(Float.parseFloat(speeds[which]));
                            }
                            return true;
                        }
                    })
                    .positiveText(R.string.camera_settings_apply)
                    .show();
        }
    }

    /**
     * lastSpeed is passed on so setupPlayer can tell a return from rewind mode; for example going
     * from 16x to 1x saves the position, but setupPlayer then resets it to 0 because 16 ≥ 10.
     */
    private void changeSpeed(float speed) {

        float lastSpeed = playbackSpeed;
        playbackSpeed = speed;

        if(speed<10.0f){
            // Speeds of 10x and more play a server-side rewind stream, so there is no position to
            // keep for them.
            onPlaybackChangePosition = (int)player.getCurrentPosition();
        }

        if(currentURL!=null) {
            if (speed < 10.0f) {
                setupPlayer(currentURL, lastSpeed);
            } else {
                // The rewind address is built from the stored window; currentURL keeps the
                // normal-speed address because setupPlayer only stores an address below 10x.
                setupPlayer(getHWRewURL((int) speed, currentTimestamp, currentDuration), lastSpeed);
            }
        }
    }

    /**
     * Drops every archive-related state, then asks again for characteristics, today's alerts and a
     * live address.
     */
    private void getCameraLiveUrl(){

        alerts = null;
        timeRuler.clearAlertsData();
        timeRuler.setPlaybackSpeed(1.0f);
        alertsAdapter.clearAlertsList();
        alertsAdapter.notifyDataSetChanged();

        playbackSpeed = 1.0f;      //reset speed
        archiveCalendar=Calendar.getInstance();
        // Cleared before the system-info request, so its GET_SYS_INFO message cannot replay the
        // old address; the new address comes through GET_URL.
        currentURL = null;         //the archive's address is not the live one

        getCameraCharacteristics(camera.getDevcode());

        getAlertLive();

        getUrl(camera.getDevcode());
        // Set after the requests are queued but before any reply is handled, because the replies
        // run later on the main thread.
        isLive=true;
        playBtn.setImageDrawable(ContextCompat.getDrawable(CameraView.this, R.drawable.ic_pause_white_36dp));
    }

    private void micInit(){
        // Accepts only an id of five hexadecimal groups of 8, 4, 4, 4 and 12 digits, then a slash
        // and one digit; any other cloud id turns the microphone off.
        Pattern pattern = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/[0-9]");
        Matcher matcher = pattern.matcher(mCloudId);
        if (matcher.matches()) {
            isMicSupported = true;
        } else {
            isMicSupported = false;
        }

        if (isMicSupported) {

            // Kept when the player is set up again, so a running recording can still be stopped.
            if (mRecordingThread == null) {
                mRecordingThread = new RecordingThread(mAudioListener);
            }

            // The saved recording mode is read on every player setup, so a mode changed in the
            // settings dialog applies from the next setup.
            PreferencesController controller= PreferencesController.getInstance(this);
            CameraSettings settings= controller.loadCameraSettings();

            player.setMicEnabled(isMicSupported, new MicListener() {
                @Override
                public void onMicActivated() {
                    // The first activation without permission only asks for it; recording starts
                    // on a later activation once permission has been granted.
                    if(!isPermissionAccess){
                        checkMicPermissions();
                    }
                    if(!isRecorded && isPermissionAccess)
                    {
                        isRecorded = true;
                        startAudioRecordingSafe();
                    }
                }

                @Override
                public void onMicDeactivated() {
                    // Deactivation is ignored when no recording was started.
                    if (isRecorded){
                        stopAudioSafe();
                    }
                }
            }, settings.getRec_mode());
        }
    }

    private void stopAudioSafe() {
        // The flag is cleared even if a thread is missing, so the next activation can start again.
        isRecorded = false;
        if (mRecordingThread != null && mCameraThread != null) {
            mRecordingThread.stopRecording();
            mCameraThread.setRecoredState(isRecorded);
        }
    }

    /**
     * Each buffer is copied before queueing, so later writes to the source array cannot change the
     * queued data.
     */
    private AudioDataReceivedListener mAudioListener = new AudioDataReceivedListener() {
        @Override
        public void onAudioDataReceived(short[] data) {

            short[] myData = new short[data.length];
            System.arraycopy(data, 0, myData, 0, data.length);
            mQueue.offer(myData);
        }
    };

    /**
     * A tap on an alert in the list plays it; a long tap does nothing.
     */
    private OnClickListener listener=new OnClickListener() {
        @Override
        public void onClick(int position) {
            playSelectedAlert(position);
        }

        @Override
        public void onLongClick(int position) {
        }
    };

    /**
     * Closes the alert dialog, marks the alert in the ruler and the list, then plays its window
     * from its start time.
     */
    private void playSelectedAlert(int position) {

        if(alertDialog!=null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        if(timeRuler!=null){
            timeRuler.setCurrentAlertIndex(position);
        }

        // Without a loaded alert list nothing is played, although the ruler index has already
        // changed.
        Alert alert=null;
        if(alerts!=null){

            alert=alertsAdapter.getAlert(position);

            alertsAdapter.selectedItem(position);
            alertsAdapter.notifyDataSetChanged();
        }

        if(alert!=null){

            archiveCalendar.setTimeInMillis(alert.getStart_time());
            currentTimestamp = alert.getStart_time();
            // Duration in whole seconds; for example start 1,000,000 ms and end 1,045,000 ms give
            // 45.
            currentDuration = ((int)(alert.getEnd_time() - alert.getStart_time())/1000);

            // Below 10x the archive address is requested from the server; at 10x and more the
            // rewind address is built locally and played at once.
            if(playbackSpeed<10.0f){
                getArchive(alert.getDevcode(), alert.getStart_time(), ((int) (alert.getEnd_time() - alert.getStart_time()) / 1000));
            }else{
                setupPlayer(getHWRewURL((int)playbackSpeed, alert.getStart_time(), ((int) (alert.getEnd_time() - alert.getStart_time()) / 1000)), playbackSpeed);
            }
        }

    }

    /**
     * The switch being on stores the camera, keyed by devcode with its name, in the push table;
     * off removes it.
     */
    private void updatePushDB(boolean b) {
        if(b){
            new AlertDB(this)
                    .beginTransaction()
                    .updateCamera(new PushModel(camera.getDevcode(), camera.getName()))
                    .commit()
                    .close();
        }else{
            new AlertDB(this)
                    .beginTransaction()
                    .removeCamera(camera.getDevcode())
                    .commit()
                    .close();
        }
    }

    /**
     * The first call creates the player with content-sized scaling; later calls reinstall the
     * listeners, switch to 16:9 and add the info listener, which only a reused player gets.
     */
    private void setupPlayer(String url, final float lastSpeed){

        if(player==null){

            player = new GiraffePlayer(this);
            player.onError(new GiraffePlayer.OnErrorListener() {
                @Override
                public void onError(int what, int extra) {

                    if(isLive){
                        player.showStatus(getString(R.string.video_live_error));
                    }else{
                        player.showStatus(getString(R.string.video_arch_error));
                    }
                }
            });

            player.setScaleType("wrapContent");
            player.setShowNavIcon(false);
            player.setPlayPauseListener(playPauseListner);

            // A pzt value of "1" turns on the player's PTZ controls with ptzListener; any other
            // value turns them off.
            if(camera.getPzt().equals("1")){
                player.ptzControlled(true, ptzListener);
            }else{
                player.ptzControlled(false, null);
            }
        }else{
            player.onError(new GiraffePlayer.OnErrorListener() {
                @Override
                public void onError(int what, int extra) {

                    if(isLive){
                        player.showStatus(getString(R.string.video_live_error));
                    }else{
                        player.showStatus(getString(R.string.video_arch_error));
                    }
                }
            });

            player.setOnInfoListener(onInfoListener);
            player.setScaleType("16:9");
            player.setShowNavIcon(false);
            player.setPlayPauseListener(playPauseListner);

            if(camera.getPzt().equals("1")){
                player.ptzControlled(true, ptzListener);
            }else{
                player.ptzControlled(false, null);
            }
        }

        player.live(isLive);

        playBtn.setImageDrawable(ContextCompat.getDrawable(CameraView.this, R.drawable.ic_pause_white_36dp));

        // Rewind addresses are not stored, so changing back below 10x reuses the last normal
        // address.
        if(playbackSpeed<10.0f){
            currentURL = url;
        }

        // Leaving rewind mode restarts from position 0, since the saved position belonged to the
        // rewind stream.
        if(lastSpeed >= 10.0f){
            onPlaybackChangePosition = 0;
        }

        player.setMinimalDelay();

        // A null address skips play(), but the seek, the server-info request and the ruler update
        // still happen.
        if(url!=null) {

            // Rewrites one host name in the address to a fixed address before playing.
            url = url.replace("media-host.example", "203.0.113.10");

            if(isLive){
                player.play(url, 1.0f, setStreamQuality(characteristics));
            }else{
                // Rewind streams play at 1.0 because their speed is already part of the address.
                player.play(url, playbackSpeed>=10.0f?1.0f:playbackSpeed, setStreamQuality(characteristics));
            }
        }
        player.seekTo(playbackSpeed<10.0f?onPlaybackChangePosition:0, false);

        // Asked again on every setup, so micInit runs again after each new stream.
        getServerInfo();

        // The ruler starts from now when live and from the archive calendar otherwise.
        timeRuler.setStartTime(isLive?System.currentTimeMillis():archiveCalendar.getTimeInMillis());
        timeRuler.setLive(isLive);
        timeRuler.setPlaybackEnable(true);
        liveBtn.setColorFilter(isLive?ContextCompat.getColor(this, R.color.colorAccent):ContextCompat.getColor(this, R.color.colorWhite));

        // For a stream type of "4", the ruler moves on to the next alert by itself.
        if(camera.getStreamType().equals("4")) {
            timeRuler.enableAlertsAutoPlay(true);
        }
    }

    private GiraffePlayer.OnInfoListener onInfoListener=new GiraffePlayer.OnInfoListener() {
        @Override
        public void onInfo(int what, int extra) {
            // Info code 4 while playing the archive moves the ruler on to the next alert.
            switch (what){
                case 4:

                    if(!isLive && timeRuler!=null){
                        timeRuler.playNextAlert();
                    }

                    break;
            }

        }
    };

    /**
     * Each direction sends one command with the stored PTZ address, port and credentials; replies
     * and failures are ignored, so no error is shown.
     */
    PtzListener ptzListener=new PtzListener() {
        @Override
        public void actionUp() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionUp=api.doPTZAction("up", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionUp.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }

        @Override
        public void actionDown() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionDown=api.doPTZAction("down", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionDown.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }

        @Override
        public void actionRight() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionRight=api.doPTZAction("right", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionRight.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }

        @Override
        public void actionLeft() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionLeft=api.doPTZAction("left", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionLeft.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }

        @Override
        public void actionZoomIn() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionZoomIn=api.doPTZAction("zoomin", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionZoomIn.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }

        @Override
        public void actionZoomOut() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionZoomOut=api.doPTZAction("zoomout", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionZoomOut.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }

        // Sent as its own command; the actions above do not stop the movement themselves.
        @Override
        public void actionStop() {
            BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
            Call<String> callActionStop=api.doPTZAction("stop", PTZAddr, PTZPort, PTZLogin, PTZPass);
            callActionStop.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                }
            });
        }
    };

    /**
     * Path parts are the integer speed, the devcode, the start in seconds and the duration; for
     * example a start of 90,000 ms becomes 90.
     */
    private String getHWRewURL(int speed, long timeStart, int duration){
        return String.format(Locale.getDefault(), "http://sr236.ipeye.ru/nvr/hlsrew/%d/%s/%d/%d/index.m3u8", speed, camera.getDevcode(), timeStart/1000, duration);
    }

    /**
     * Returns rather than sets a quality: 0 without characteristics, otherwise the player's
     * quality for the origin stream's width and height.
     */
    private int setStreamQuality(CameraCharacteristics characteristics){

        int quality;

        if(characteristics==null){
            quality=0;
        }else{
            int width=characteristics.getOrign().getMessage().getCodec().getVideo().getWidth();
            int height=characteristics.getOrign().getMessage().getCodec().getVideo().getHeight();

            quality=GiraffePlayer.getQualityFromResolution(width, height);
        }

        return quality;
    }

    /**
     * PTZ cameras and mic-capable cameras always get RTMP; others follow the saved stream type, 0
     * for RTMP and 1 for HLS, and any other value sends no request.
     */
    private void getUrl(final String devcode){

        PreferencesController controller= PreferencesController.getInstance(this);
        final CameraSettings settings= controller.loadCameraSettings();

        BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);

        if(camera.getPzt().equals("1")){
            // Must run before the request, so PTZ commands have an address once the stream plays.
            parsePTZParam(camera);
        }

        if(camera.getPzt().equals("1") || isMicSupported==true) {
            Call<String> callRTMP = api.getRTMPUrl(devcode);
            callRTMP.enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    String data = response.body();
                    // RTMP replies are completed with "/devcode", while HLS replies below are used
                    // as they are.
                    data = data + "/" + camera.getDevcode();

                    Message msg = handler.obtainMessage(GET_URL, data);
                    handler.sendMessage(msg);
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {

                    // A failure retries the same call while budget remains; from the fourth
                    // failure on, only the Snackbar is shown.
                    if (timeout > 0) {
                        timeout--;

                        getUrl(camera.getDevcode());
                    } else {

                        // Snackbar
                        Snackbar snackbar = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                                .setAction("Action", null);
                        snackbar.show();

                    }
                }
            });
        } else {
            switch (settings.getStream_type()){
                case 0:
                    Call<String> callRTMP=api.getRTMPUrl(devcode);
                    callRTMP.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            String data=response.body();
                            data = data + "/"+camera.getDevcode();

                            Message msg = handler.obtainMessage(GET_URL, data);
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                            if(timeout>0){
                                timeout--;

                                getUrl(camera.getDevcode());
                            }else{

                                // Snackbar
                                Snackbar snackbar = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();

                            }
                        }
                    });
                    break;
                case 1:
                    Call<String> callHLS=api.getHLSUrl(devcode);
                    callHLS.enqueue(new Callback<String>() {
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            String data=response.body();
                            Message msg = handler.obtainMessage(GET_URL, data);
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                            if(timeout>0){
                                timeout--;

                                getUrl(camera.getDevcode());
                            }else{

                                // Snackbar
                                Snackbar snackbar = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                                        .setAction("Action", null);
                                snackbar.show();

                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Start in milliseconds and length in seconds of the current archive window, used to build
     * rewind addresses.
     */
    private long currentTimestamp;
    private int currentDuration;

    /**
     * Switches to archive mode before the reply; the start is sent in seconds, a null or empty
     * reply is dropped, and a failure only shows a Snackbar when the device is offline.
     */
    private void getArchive(String devcode, long timeStart, int duration){

        isLive=false;

        BasicAPI api=new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
        final Call<String> callArchive=api.getArchiveURL(devcode, timeStart/1000, duration);

        callArchive.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(response.body()!=null && response.body().length()>0){
                    String data=response.body();
                    Message msg = handler.obtainMessage(GET_URL, data);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(!new InternetConnectivity(getApplicationContext()).isConnected()) {
                    // Snackbar
                    Snackbar snackbar = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();
                }
            }
        });
    }

    /**
     * Requests alerts from the start of today at the current minute up to now; for example at
     * 14:25 the window starts at 00:25 today.
     */
    private void getAlertLive () {
        String devcode = camera.getDevcode();
        Calendar calendar = Calendar.getInstance();

        int currentHours = calendar.get(Calendar.HOUR_OF_DAY);

        Long start_time = calendar.getTimeInMillis()/1000 - currentHours * 60 * 60 ;
        Long end_time = calendar.getTimeInMillis()/1000;

        BasicAPI api = new IPEYEBasicService().createServiceNewApi(BasicAPI.class, false, true);
        Call<String> callGetAlert = api.getAlarmRange(devcode, start_time, end_time);

        callGetAlert.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    String data = response.body();
                    // Replies of 50 characters or fewer count as having no alerts and empty the
                    // list.
                    if (data != null && data.length() > 50){
                        JSONObject jsonObj = new JSONObject(data);
                        // The list is replaced even when the code is not 200, in which case it
                        // stays empty.
                        alerts = new AlertList(jsonObj.getInt("code"));
                        if (jsonObj.getInt("code") == 200) {
                            HashMap<String, String> rawResponse = new HashMap<>();
                            HashMap<String, String> rawDepth = new HashMap<>();
                            JSONObject messageObj = jsonObj.getJSONObject("message");
                            // Keys are timestamps in seconds; each value holds an "s" state and,
                            // when the state is "1", an area percentage under
                            // p.Area.ActivePrecent.
                            for (Iterator<?> iterator = messageObj.keys(); iterator.hasNext(); ) {
                                String time_stamp = (String) iterator.next();
                                String status = messageObj.getString(time_stamp);
                                JSONObject statusObj = new JSONObject(status);
                                rawResponse.put(time_stamp, statusObj.get("s").toString());
                                if (statusObj.get("s").toString().equals("1")){
                                    JSONObject pJsonObj = new JSONObject(statusObj.get("p").toString());
                                    JSONObject areaJsonObj = new JSONObject(pJsonObj.get("Area").toString());
                                    rawDepth.put(time_stamp, areaJsonObj.get("ActivePrecent").toString());
                                }
                            }
                            parseAlertsMap(rawResponse, rawDepth);
                        }
                    } else {
                        alertsAdapter.setAlerts(null);
                        alertsAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(!new InternetConnectivity(getApplicationContext()).isConnected()) {
                    // Snackbar
                    Snackbar snackbar = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();
                }
            }
        });
    }

    private void parsePTZParam(CameraInfo camera) {

        String url = camera.getUrl();

        // Everything after "://"; a URL without it makes indexOf return -1, so the first two
        // characters are dropped.
        String asciiUrl= camera.getUrl().substring(url.indexOf("://")+3, url.length());
        PTZPort = camera.getPztPort();

        // An address without "login:password@" gives an empty login and password.
        String[] parts = asciiUrl.split("@");
        String[] parts2 = parts[0].split(":");

        PTZLogin = parts.length > 1 ? parts2[0] : "";
        PTZPass = parts.length > 1 && parts2.length > 1 ? parts2[1] : "";

        // Splitting on ':' or '/' strips the port and path, leaving the host.
        String[] parts3 = parts[parts.length - 1].split("[:/]");
        PTZAddr = parts3[0];

    }

    /**
     * Turns state changes into alerts by pairing sorted keys as start and end; for example keys
     * 100 "1", 160 "0", 300 "1", 350 "0" give alerts 100–160 s and 300–350 s, stored in
     * milliseconds.
     */
    private void parseAlertsMap(HashMap<String, String> rawResponse, HashMap<String, String> rawDepth) {
        // String keys sort as numbers only while all timestamps have the same number of digits.
        TreeMap<String, String> sortedMap = new TreeMap<String, String>(rawResponse);
        if (sortedMap.firstEntry().getValue().equals("0")) { // removing active=0 strings
            sortedMap.remove(sortedMap.firstKey());
        }

        Collection<String> keyCollection = sortedMap.keySet();
        Iterator<String> keys = keyCollection.iterator();

        while(keys.hasNext()){
            String startKey = keys.next();
            // An odd last key, an alert that has not ended, is dropped.
            if (keys.hasNext()) {
                String endKey = keys.next();
                float areaPers = 0f;
                // The area percentage comes from the start key, and is 0 when that key had no
                // state "1".
                if (rawDepth.get(startKey) != null){
                    areaPers = Float.valueOf(rawDepth.get(startKey));
                }
                alerts.addAlert(new Alert(camera.getDevcode(), Long.parseLong(startKey) * 1000, Long.parseLong(endKey) * 1000, areaPers));
            } else {
                break;
            }

        }

        // The list, badge and ruler are only refreshed when the count differs from what the
        // adapter shows.
        if (alerts != null && alerts.getAlerts().size() != alertsAdapter.getRealAlertsSize()){

            changeAlertsBadgeCount();
            alertsAdapter.setAlerts(alerts);
            alertsAdapter.notifyDataSetChanged();
            timeRuler.setAlertsData(alerts);
        }
    }

    /**
     * Same parsing as getAlertLive, for a 24-hour window from the picked day's midnight, shifted
     * by the picked time's minutes and seconds.
     */
    private void getAlert() {

            String devcode = camera.getDevcode();

            int currentHours = archiveCalendar.get(Calendar.HOUR_OF_DAY);

            // Subtracting only the hours keeps the minutes; for example a 10:30 pick starts the
            // window at 00:30.
            Long start_time = archiveCalendar.getTimeInMillis() / 1000 - currentHours * 60 * 60;
            Long end_time = start_time + 24 * 3600;
            BasicAPI api = new IPEYEBasicService().createServiceNewApi(BasicAPI.class, false, true);
            Call<String> callGetAlert = api.getAlarmRange(devcode, start_time, end_time);

        callGetAlert.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    String data = response.body();
                    if (data != null && data.length() > 50) {
                        JSONObject jsonObj = new JSONObject(data);
                        alerts = new AlertList(jsonObj.getInt("code"));
                        if (jsonObj.getInt("code") == 200) {
                            HashMap<String, String> rawResponse = new HashMap<>();
                            HashMap<String, String> rawDepth = new HashMap<>();
                            JSONObject messageObj = jsonObj.getJSONObject("message");
                            for (Iterator<?> iterator = messageObj.keys(); iterator.hasNext(); ) {
                                String time_stamp = (String) iterator.next();
                                String status = messageObj.getString(time_stamp);
                                JSONObject statusObj = new JSONObject(status);
                                rawResponse.put(time_stamp, statusObj.get("s").toString());
                                if (statusObj.get("s").toString().equals("1")) {
                                    JSONObject pJsonObj = new JSONObject(statusObj.get("p").toString());
                                    JSONObject areaJsonObj = new JSONObject(pJsonObj.get("Area").toString());
                                    rawDepth.put(time_stamp, areaJsonObj.get("ActivePrecent").toString());
                                }
                            }
                            parseAlertsMap(rawResponse, rawDepth);
                        }
                        } else {
                            alertsAdapter.setAlerts(null);
                            alertsAdapter.notifyDataSetChanged();
                        }
                    } catch(JSONException e){
                        e.printStackTrace();
                    }
                }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(!new InternetConnectivity(getApplicationContext()).isConnected()) {
                    // Snackbar
                    Snackbar snackbar = Snackbar.make(viewGroup, R.string.string_no_internet_connect, Snackbar.LENGTH_LONG)
                            .setAction("Action", null);
                    snackbar.show();
                }
            }
        });
    }

    /**
     * Builds a badge with the alert count on the alerts icon, shown up to 99; without alerts the
     * plain icon is used.
     */
    private void changeAlertsBadgeCount(){
        if(alerts!=null){

            Drawable drawable = new DrawableBadge.Builder(this)
                    .drawableResId(R.drawable.ic_error_white_24dp)
                    .badgeColor(R.color.bsp_red)
                    .textColor(R.color.colorWhite)
                    .badgePosition(BadgePosition.TOP_RIGHT)
                    .showBorder(true)
                    .badgeBorderColor(R.color.colorPrimary)
                    .maximumCounter(99)
                    .build()
                    .get(alerts.getAlerts().size());

            if(alertsMenuItem!=null){
                alertsMenuItem.setIcon(drawable);
            }
        }else{

            if(alertsMenuItem!=null) {
                alertsMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_error_white_24dp));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.camera_menu, menu);

        MenuItem calendarItem = menu.findItem(R.id.action_calendar);
        // The calendar item is hidden for a balance of zero or less, except for id 1.
        if(balance<=0 && id!=1){
            calendarItem.setVisible(false);
        }

        calendarItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                DialogFragment dialog = createDialogDateBuilder();
                dialog.show(getSupportFragmentManager(), "CameraView_Date");
                return false;
            }
        });

        alertsMenuItem = menu.findItem(R.id.action_alerts);
        alertsMenuItem.setVisible(true);
        alertsMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // A fresh dialog is built on every tap, and the badge is refreshed afterwards.
                createAlersListMenu();
                changeAlertsBadgeCount();

                return false;
            }
        });

        MenuItem streamTypeItem = menu.findItem(R.id.action_streamType);
        // PTZ cameras always use RTMP, so the stream-type item is hidden for them.
        streamTypeItem.setVisible(!camera.getPzt().equals("1"));

        streamTypeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                createCameraSettingsMenu();
                return false;
            }
        });

        MenuItem addToMapItem = menu.findItem(R.id.action_addToMap);
        // Shown only when id is not 1 and sub_id is 1 or less, which includes the -1 default.
        addToMapItem.setVisible((id != 1) && sub_id <= 1);

        addToMapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(player!=null){
                    // Paused before leaving, since the next activity does not stop this player.
                    player.pause();
                }
                Intent intent = new Intent(CameraView.this, AddOnMapActivity.class);
                intent.putExtra("camera_object", camera);
                intent.putExtra("user_id", id);
                intent.putExtra("sub_id", sub_id);
                startActivity(intent);
                return false;
            }
        });

        return true;
    }

    /**
     * Builds a new alert dialog on each call around the shared adapter, so a selection made in it
     * is still marked when it opens again.
     */
    private void createAlersListMenu() {

        alertDialog=new MaterialDialog.Builder(this)
                .customView(R.layout.view_alerts_list, false)
                .build();

        View view=alertDialog.getView();

        RecyclerView alert_rv=(RecyclerView) view.findViewById(R.id.camera_view_alarm_rv);
        alert_rv.addItemDecoration(new VerticalSpaceItemDecoration(1));

        LinearLayoutManager llm=new LinearLayoutManager(this);
        alert_rv.setLayoutManager(llm);
        alert_rv.setHasFixedSize(true);

        alert_rv.setAdapter(alertsAdapter);

        lastHour=(TextView) view.findViewById(R.id.camera_view_alarm_hour);
        // Shows the adapter's count of real alerts.
        lastHour.setText(getString(R.string.alarm_last_day) + " " + alertsAdapter.getRealAlertsSize());

        SwitchCompat pushSwitch = (SwitchCompat) view.findViewById(R.id.camera_view_push);

        // The push switch is hidden for id 1.
        if (id != 1 ){
            pushSwitch.setVisibility(View.VISIBLE);
        } else {
            pushSwitch.setVisibility(View.GONE);
        }

        // Checked before the listener is attached, so showing the saved state does not write to
        // the push table.
        pushSwitch.setChecked(new AlertDB(this).checkCamera(camera.getDevcode()));
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updatePushDB(b);
            }
        });

        alertDialog.show();
    }

    /**
     * Shows stream type, microphone volume and recording mode; Apply saves them and restarts live,
     * so the stream type takes effect at once.
     */
    private void createCameraSettingsMenu() {

        final PreferencesController controller= PreferencesController.getInstance(this);
        CameraSettings cameraSettings= controller.loadCameraSettings();

        MaterialDialog dialog=new MaterialDialog.Builder(this)
                .title(getString(R.string.camera_settings_title))
                .titleColorRes(R.color.colorWhite)
                .contentColor(Color.WHITE)
                .backgroundColorRes(R.color.colorPrimaryDark)
                .positiveColorRes(R.color.colorWhite)
                .neutralColorRes(R.color.colorWhite)
                .negativeColorRes(R.color.colorWhite)
                .buttonRippleColorRes(R.color.colorPrimary)

                .widgetColorRes(R.color.colorPrimaryDark)

                .customView(R.layout.camera_settings_view, true)
                .positiveText(getString(R.string.camera_settings_apply))
                .negativeText(getString(R.string.camera_settings_cancel))

                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view=dialog.getView();

                        RadioButton rtmp=(RadioButton) view.findViewById(R.id.rtmp_check);
                        RadioButton mode=(RadioButton) view.findViewById(R.id.push_mode);

                        SeekBar mic_volume= (SeekBar) view.findViewById(R.id.mic_volume);
                        // Progress maps to a volume factor of twice its fraction; for example 50
                        // gives 1.0.
                        float volume = mic_volume.getProgress() * 2 / 100.0f;
                        // Stream type 0 means RTMP and 1 HLS; recording mode 0 means push and 1
                        // hold.
                        controller.saveCameraSettings(new CameraSettings(rtmp.isChecked()?0:1, volume, mode.isChecked()?0:1));

                        getCameraLiveUrl();
                    }
                })
                .build();

        View customView= dialog.getView();

        RelativeLayout stream_container = (RelativeLayout) customView.findViewById(R.id.stream_container);
        RelativeLayout mic_container = (RelativeLayout) customView.findViewById(R.id.mic_container);
        RelativeLayout record_container = (RelativeLayout) customView.findViewById(R.id.record_container);

        // With a microphone, RTMP is always used, so the stream choice is hidden; without one, the
        // microphone and recording options are hidden.
        if (isMicSupported){
            stream_container.setVisibility(View.GONE);
        } else {
            mic_container.setVisibility(View.GONE);
            record_container.setVisibility(View.GONE);
        }

        RadioButton rtmp=(RadioButton) customView.findViewById(R.id.rtmp_check);
        RadioButton hls=(RadioButton) customView.findViewById(R.id.hlss_check);

        SeekBar mic_volume= (SeekBar) customView.findViewById(R.id.mic_volume);
        mic_volume.getProgressDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        mic_volume.getThumb().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        if(cameraSettings.getStream_type()==0){
            rtmp.setChecked(true);
        }else{
            hls.setChecked(true);
        }

        RadioButton push_mode=(RadioButton) customView.findViewById(R.id.push_mode);
        RadioButton hold_mode=(RadioButton) customView.findViewById(R.id.hold_mode);

        if(cameraSettings.getRec_mode()==0){
            push_mode.setChecked(true);
        }else{
            hold_mode.setChecked(true);
        }

        // Inverse of the Apply mapping; for example a volume of 1.0 gives progress 50.
        int progress = (int) ((cameraSettings.getMic_volume() / 2.0) * 100);
        mic_volume.setProgress(progress);

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up acts like Back; every item is reported as handled.
        switch (item.getItemId()){
            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Audio is stopped after the default back handling.
        super.onBackPressed();

        stopAudioSafe();
        finish();
    }

    @Override
    protected void onDestroy() {
        // The ruler is released first, then audio and the player.
        if (timeRuler!=null){
            timeRuler.onDestroy();
        }

        stopAudioSafe();

        if (player!=null) {
            player.stop();
            player = null;
        }
            System.gc();
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        // The player and recording are stopped whenever the activity leaves the foreground.
        stopAudioSafe();
        if(player!=null){
            player.stop();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Same stop as onStop; no restart of playback is shown.
        stopAudioSafe();
        if (player!=null) {
            player.stop();
        }
        super.onPause();
    }

    /**
     * Date picker ending today and reaching back ten years; its choice goes to onDateSet.
     */
    private DialogFragment createDialogDateBuilder(){
        Toast.makeText(getApplicationContext(), R.string.camera_date_string_hint, Toast.LENGTH_SHORT).show();

        Calendar now = Calendar.getInstance();
        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -10);

        BottomSheetPickerDialog.Builder builder= new DatePickerDialog.Builder(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        ((DatePickerDialog.Builder) builder).setMaxDate(now).setMinDate(min).setYearRange(1970, 2032);

        DatePickerDialog.Builder alphaBuilder=(DatePickerDialog.Builder) builder;
        alphaBuilder.setHeaderTextColorSelected(Color.WHITE)
                .setHeaderTextColorUnselected(0x4affffff)
                .setDayOfWeekHeaderTextColorSelected(Color.WHITE)
                .setDayOfWeekHeaderTextColorSelected(Color.WHITE)
                .setDayOfWeekHeaderTextColorUnselected(0x4affffff);

        return builder.build();
    }

    /**
     * Time picker starting at now, with a hint that says whether the start or the end time is
     * being picked.
     */
    private DialogFragment createDialogTimeBuilder(){

        if(!isBeforeTime){
            Toast.makeText(getApplicationContext(), R.string.camera_after_time_string_hint, Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getApplicationContext(), R.string.camera_before_time_string_hint, Toast.LENGTH_SHORT).show();
        }

        Calendar now = Calendar.getInstance();

        BottomSheetPickerDialog.Builder builder = new GridTimePickerDialog.Builder(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), DateFormat.is24HourFormat(this));

        GridTimePickerDialog.Builder alphaBuilder=(GridTimePickerDialog.Builder) builder;
        alphaBuilder.setHeaderTextColorSelected(Color.WHITE)
                .setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setTimeSeparatorColor(Color.WHITE)
                .setAmPmTextColorSelected(Color.WHITE)
                .setAmPmTextColorUnselected(0xc4ffffff)
                .setHeaderTextColorUnselected(0x4affffff)
                .setHalfDayButtonColorSelected(Color.WHITE)
                .setHalfDayButtonColorUnselected(0x4affffff);

        return builder.build();
    }

    /**
     * The first pick sets the start and opens the second picker; the second computes the length
     * and requests that archive plus the day's alerts.
     */
    @Override
    public void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute) {

        if(isBeforeTime){
            archiveCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            archiveCalendar.set(Calendar.MINUTE, minute);

            isBeforeTime=false;

            DialogFragment timeDialog = createDialogTimeBuilder();
            timeDialog.show(getSupportFragmentManager(), "CameraView_Time_Before");
        }else{

            // The start is saved so archiveCalendar can be moved to the end time to compute the
            // length and then restored.
            int startHour = archiveCalendar.get(Calendar.HOUR_OF_DAY);
            int startMin = archiveCalendar.get(Calendar.MINUTE);

            long startTimestamp=archiveCalendar.getTimeInMillis();


            archiveCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            archiveCalendar.set(Calendar.MINUTE, minute);

            long endTimestamp=archiveCalendar.getTimeInMillis();

            // Seconds between the two picks; for example 10:00 to 10:45 gives 2700, and an end
            // before the start gives a negative value.
            archiveLength=(endTimestamp-startTimestamp)/1000;

            archiveCalendar.set(Calendar.HOUR_OF_DAY, startHour);
            archiveCalendar.set(Calendar.MINUTE, startMin);

            // Old alerts are dropped before the new day's alerts load, so the badge shows the
            // plain icon meanwhile.
            alerts = null;
            timeRuler.clearAlertsData();
            changeAlertsBadgeCount();

            getArchive(camera.getDevcode(), archiveCalendar.getTimeInMillis(), ((int)archiveLength));
            getAlert();
        }

    }

    /**
     * Stores the picked date with the time unchanged and resets the pick order, so the next time
     * pick is the start.
     */
    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        archiveCalendar.set(Calendar.YEAR, year);
        archiveCalendar.set(Calendar.MONTH, monthOfYear);
        archiveCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        isBeforeTime=true;

        DialogFragment timeDialog = createDialogTimeBuilder();
        timeDialog.show(getSupportFragmentManager(), "CameraView_Time_After");
    }

    /**
     * Landscape hides the ruler and controls, and portrait shows them; nothing changes before a
     * player exists.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(player!=null){

            if(timeRuler!=null && mControlLayout!=null){
                timeRuler.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
                mControlLayout.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            }

            player.onConfigurationChanged(newConfig);
        }
    }


    /**
     * Chains two requests: the cloud id, then that cloud's server address; micInit runs once the
     * second reply arrives, even if it was unsuccessful.
     */
    private void getServerInfo() {

        api = new IPEYEBasicService().createServiceApi(BasicAPI.class, false, true);
        final Call<String> call = api.getCloudId(camera.getDevcode());
        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.isSuccessful()) {
                    // Stored before the second request, since micInit and the socket thread both
                    // use it.
                    mCloudId = response.body();
                    Call<String> callIP = api.getCloudServerIp(mCloudId);
                    callIP.enqueue(new Callback<String>() {

                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            if (response.isSuccessful()) {
                                mCloudIp = response.body();
                            }

                            micInit();
                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {

                        }

                    });
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }

        });
    }


    /**
     * Before Android M, permissions are granted at install, so the flag is set without asking.
     */
    private void checkMicPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_CODE_ACCESS_MIC);
            } else {
                isPermissionAccess = true;
            }
        } else {
            isPermissionAccess = true;
        }
    }

    /**
     * Only the mic request code is handled, and the last result decides; an empty result leaves
     * the flag as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_ACCESS_MIC:
                for (int i = 0; i < permissions.length; i++) {
                    isPermissionAccess = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                }
        }
    }

    /**
     * Checks the permission again, then creates a socket thread with the queue, the saved volume
     * and the cloud id and address before recording begins.
     */
    private void startAudioRecordingSafe() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            PreferencesController controller= PreferencesController.getInstance(this);
            CameraSettings settings= controller.loadCameraSettings();
            double mIncreaseVolumeRate = settings.getMic_volume();

            mCameraThread = new CameraSocketThread(mQueue, mIncreaseVolumeRate, mCloudId, mCloudIp);
            mCameraThread.setRecoredState(isRecorded);
            mRecordingThread.startRecording();
        }
    }

}
