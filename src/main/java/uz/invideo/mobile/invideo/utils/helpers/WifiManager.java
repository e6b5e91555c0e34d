/*
 * Finds and joins a Wi-Fi network in a single class. The constructor turns Wi-Fi on and can store
 * an SSID filter and a password, and getScanResults keeps only SSIDs containing the filter.
 * setNetwork records the choice, createNetworkConnection asks for a password when that network is
 * secured and none is known, and connectToNetwork adds a configuration and switches to it. The
 * class shares its name with Android's WifiManager, so the platform type is written fully
 * qualified.
 */
package uz.invideo.mobile.invideo.utils.helpers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Iterator;
import java.util.List;

import uz.invideo.mobile.invideo.R;

public class WifiManager {
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private android.net.wifi.WifiManager mManager;
    private AppCompatActivity mActivity;
    /**
     * Null until given to the constructor or typed into the dialog; connectToNetwork builds an
     * open configuration while it is null.
     */
    private String mPass;

    private String mFilter;

    private Context mContext;

    /**
     * Must be set through setNetwork before createNetworkConnection or connectToNetwork, both of
     * which dereference it.
     */
    private ScanResult mSelectedNetwork;

    public android.net.wifi.WifiManager getManager() {
        return mManager;
    }

    public ScanResult getSelectedNetwork() {
        return mSelectedNetwork;
    }

    public String getPassword() {
        return mPass;
    }

    public WifiManager(AppCompatActivity activity) {
        mActivity = activity;
        mManager = (android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mContext = activity.getApplicationContext();

        if(!mManager.isWifiEnabled()) {
            mManager.setWifiEnabled(true);
        }
    }

    /**
     * Adds a case-insensitive SSID filter; null keeps every result.
     */
    public WifiManager(AppCompatActivity activity, String filter) {
        mActivity = activity;
        mManager = (android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mContext = activity.getApplicationContext();

        if(!mManager.isWifiEnabled()) {
            mManager.setWifiEnabled(true);
        }

        mFilter = filter;
    }

    /**
     * A password given here skips the dialog in createNetworkConnection.
     */
    public WifiManager(AppCompatActivity activity, String filter, String pass) {
        mActivity = activity;
        mManager = (android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mContext = activity.getApplicationContext();

        if(!mManager.isWifiEnabled()) {
            mManager.setWifiEnabled(true);
        }

        mFilter = filter;
        mPass = pass;
    }

    public boolean startScan() {
        return mManager.startScan();
    }

    /**
     * With filter "cam", "CAM-7" stays and "office" is removed; removal goes through the iterator
     * of the returned list.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = mManager.getScanResults();
        if(mFilter != null) {
            Iterator<ScanResult> iterator = results.iterator();
            while(iterator.hasNext()) {
                ScanResult network = iterator.next();
                if(!network.SSID.toLowerCase().contains(mFilter.toLowerCase())) {
                    iterator.remove();
                }
            }
        }

        return results;
    }

    public void setNetwork(ScanResult result) {
        mSelectedNetwork = result;
    }

    /**
     * The dialog has no callback to the caller, so mPass is filled only when its input callback
     * runs. A connectToNetwork call made before that sees a null password and builds an open
     * configuration.
     */
    public void createNetworkConnection() {
        if(isNetworkSecured(mSelectedNetwork) && mPass == null) {
            String hint = mContext.getString(R.string.wifi_connect_password_hint) + " " + mSelectedNetwork.SSID;
            new MaterialDialog.Builder(mActivity)
                    .title(R.string.wifi_connect_connection)
                    .positiveText(R.string.wifi_connect_connect_btn)
                    .negativeText(R.string.negative_cancel)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .input(hint, null, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            mPass = input.toString();
                        }
                    })
                    .show();
        }
    }

    /**
     * Quotes the SSID and uses the password as WEP key 0 for WEP networks or as the pre-shared key
     * for every other secured type; with a null mPass it allows no key management.
     */
    public void connectToNetwork() {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + mSelectedNetwork.SSID + "\"";

        if(mPass != null) {
            switch(getSecurity(mSelectedNetwork)) {
                case SECURITY_WEP:
                    configuration.wepKeys[0] = "\"" + mPass + "\"";
                    configuration.wepTxKeyIndex = 0;
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    break;
                default:
                    configuration.preSharedKey = "\"" + mPass + "\"";
                    break;
            }
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int netId = mManager.addNetwork(configuration);

        // The entry just added is enabled, not one saved earlier with the same SSID.
        List<WifiConfiguration> list = mManager.getConfiguredNetworks();
        // If addNetwork returned -1, no saved entry matches, so the current connection is left
        // untouched.
        for(WifiConfiguration config : list) {
            if(config.networkId == netId) {
                // Disconnect, enable with true, then reconnect, in this order, so the device drops
                // its link and rejoins through the new entry.
                mManager.disconnect();
                mManager.enableNetwork(config.networkId, true);
                mManager.reconnect();
                break;
            }
        }
    }

    /**
     * The first match wins, in the order WEP, PSK, EAP; a null network throws.
     */
    private int getSecurity(ScanResult network) {
        if (network.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (network.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (network.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    private boolean isNetworkSecured(ScanResult network) {
        int secure_type = getSecurity(network);
        return secure_type != SECURITY_NONE;
    }
}
