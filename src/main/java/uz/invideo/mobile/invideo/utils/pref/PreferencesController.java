/*
 * Persists login data and camera settings in one private SharedPreferences file and reads them
 * back, through a single shared instance whose editor is reused for every write. Each save commits
 * synchronously, and each load fills absent keys with fixed defaults.
 */
package uz.invideo.mobile.invideo.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesController {

    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    public static final String STORAGE_NAME = PreferencesController.class.getCanonicalName() + ".storage";

    private static PreferencesController instance;


    private PreferencesController (Context _context){
        this.context = _context;
        this.preferences = context.getSharedPreferences(STORAGE_NAME, context.MODE_PRIVATE);
        this.editor = preferences.edit();
    }

    /**
     * Not synchronized; the first call's context is kept and the context passed on later calls is
     * ignored.
     */
    public static PreferencesController getInstance(Context context){
        if(instance == null){
            instance = new PreferencesController(context);
        }
        return instance;
    }


    /**
     * When the session is alive, id, login, password and flag are written only if login and
     * password are both non-null, otherwise nothing is saved. When not alive only the flag is
     * written, so the stored login and password remain.
     */
    public void saveAuthData(AuthData model){
        if(model.isAlive()){
            if(model.getLogin() != null && model.getPass() != null) {
                editor.putInt("user_id", model.getId());
                editor.putString("login", model.getLogin());
                editor.putString("password", model.getPass());
                editor.putBoolean("isAlive", model.isAlive());
                editor.commit();
            }
        }else {
            editor.putBoolean("isAlive", model.isAlive());
            editor.commit();
        }
    }

    /**
     * Returns null when either login or password is missing; after a logout it still returns the
     * stored credentials, with the alive flag false.
     */
    public AuthData loadAuth(){
        Boolean auth = preferences.getBoolean("isAlive", false);
        int id = preferences.getInt("user_id", 0);
        String login = preferences.getString("login", null);
        String pass = preferences.getString("password", null);
        AuthData authData = new AuthData(id, login, pass, auth);

        if(login == null || pass == null){
            authData = null;
        }

        return authData;
    }


    /**
     * A null argument writes nothing.
     */
    public void saveCameraSettings(CameraSettings cameraSettings){
        if(cameraSettings != null){
            editor.putInt("stream_type", cameraSettings.getStream_type());
            editor.putFloat("mic_volume", cameraSettings.getMic_volume());
            editor.putInt("rec_mode", cameraSettings.getRec_mode());
            editor.putBoolean("grid_view", cameraSettings.isGrid_view());
            editor.commit();
        }
    }

    /**
     * Defaults when nothing is stored: stream type 0 (RTMP_TYPE), volume 1, mode 1 (HOLD_MODE), no
     * grid.
     */
    public CameraSettings loadCameraSettings(){
        int stream_type = preferences.getInt("stream_type", 0);
        float mic_volume = preferences.getFloat("mic_volume", 1);
        int rec_mode = preferences.getInt("rec_mode", 1);
        boolean isGridView = preferences.getBoolean("grid_view", false);
        return new CameraSettings(stream_type, mic_volume, rec_mode, isGridView);
    }

}
