/*
 * Scans for Wi-Fi networks, narrows them by SSID, asks for a missing password and joins the chosen
 * network through Android's WifiManager. An instance comes from the Builder, which picks an
 * activity or a plain context, and either constructor turns Wi-Fi on if it is off. The usual flow
 * is startScan, getScanResults, then createNetwork with the chosen result. createNetwork stores it
 * as the current network and, when it is secured and no password was set, shows a password dialog
 * whose input is reported through onPasswordEntered. connectToNetwork or addWifiConfig then builds
 * a WifiConfiguration from that state and switches the device to it.
 */
package uz.invideo.mobile.invideo.utils.helpers;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.utils.adapters.OnWiFiHandler;

public class WiFiHelper {
    /**
     * getSecurity returns these kinds. connectToNetwork branches only on SECURITY_WEP, and
     * isNetworkSecured treats anything but SECURITY_NONE as needing a password.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    /**
     * Fully qualified because this package has its own class named WifiManager, which an
     * unqualified name would resolve to.
     */
    private android.net.wifi.WifiManager mManager;
    private AppCompatActivity mActivity;
    private String mLogin;
    /**
     * Null means no password is known yet. createNetwork prompts only then, and connectToNetwork
     * falls back to an open-network configuration.
     */
    private String mPassword;
    private OnWiFiHandler mListener;

    /**
     * Both filters match case-insensitive substrings of the SSID: mFilter must be present and
     * mExcludeFilter absent, and null disables either one.
     */
    private String mFilter;
    private String mExcludeFilter;

    private Context mContext;

    /**
     * Set by createNetwork and read by modifyPassword, connectToNetwork and, when secType or
     * secDetails is null, addWifiConfig. createNetwork must run first, or these throw on null.
     */
    private ScanResult mCurrentNetwork;

    public android.net.wifi.WifiManager getmManager() {
        return mManager;
    }

    public ScanResult getmCurrentNetwork() {
        return mCurrentNetwork;
    }

    public String getmLogin() {
        return mLogin;
    }

    public String getmPassword() {
        return mPassword;
    }

    /**
     * Reads the DHCP info of the current connection and returns its serverAddress field converted
     * to an InetAddress.
     */
    public InetAddress getGatewayIp() {
        DhcpInfo dhcp = mManager.getDhcpInfo();
        InetAddress address = intToInetAddress(dhcp.serverAddress);
        return address;
    }

    /**
     * DhcpInfo packs addresses low byte first, so bytes are taken from the bottom up: 0x0101A8C0
     * gives C0, A8, 01, 01, which is 192.168.1.1.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress fails only for an address of illegal length, and this array always has
            // four bytes.
            throw new AssertionError();
        }
    }

    private WiFiHelper(AppCompatActivity activity, String login, String pass, String filter, String exclude, OnWiFiHandler listener) {
        mActivity = activity;

        mLogin = login;
        mPassword = pass;
        mFilter = filter;
        mExcludeFilter = exclude;

        if (listener != null)
            mListener = listener;

        mManager = (android.net.wifi.WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The dialogs use mActivity in this case, so this application context serves only string
        // and service lookups.
        mContext = mActivity.getApplicationContext();

        if(!mManager.isWifiEnabled()) {
            mManager.setWifiEnabled(true);
        }
    }

    /**
     * mContext keeps the given context itself rather than its application context, and the
     * password dialogs are built from it whenever mActivity is null.
     */
    private WiFiHelper(Context context, String login, String pass, String filter, String exclude, OnWiFiHandler listener) {
        mActivity = null;

        mLogin = login;
        mPassword = pass;
        mFilter = filter;
        mExcludeFilter = exclude;


        if (listener != null)
            mListener = listener;

        mManager = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mContext = context;

        if(!mManager.isWifiEnabled()) {
            mManager.setWifiEnabled(true);
        }
    }

    /**
     * Overload resolution picks this version for any AppCompatActivity argument, so the password
     * dialogs attach to that activity.
     */
    public static IBuilder builder(AppCompatActivity activity) {
        return new Builder(activity);
    }

    public static IBuilder builder(Context context) {
        return new Builder(context);
    }

    /**
     * Only requests a scan; results arrive later, and getScanResults returns whatever the system
     * last collected.
     */
    public boolean startScan() {
        return mManager.startScan();
    }

    /**
     * The three passes together keep SSIDs that contain mFilter and lack mExcludeFilter, ignoring
     * case. With filter "cam" and exclude "setup", "Cam_01" stays, "cam_setup" goes in the last
     * pass and "Home" goes in the first.
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = mManager.getScanResults();
        if(mFilter != null && mExcludeFilter != null) {
            Iterator<ScanResult> iterator = results.iterator();
            while(iterator.hasNext()) {
                ScanResult network = iterator.next();
                if(!network.SSID.toLowerCase().contains(mFilter.toLowerCase())  && !network.SSID.toLowerCase().contains(mExcludeFilter.toLowerCase())) {
                    iterator.remove();
                }
            }
        }

        if(mFilter != null) {
            Iterator<ScanResult> iterator = results.iterator();
            while(iterator.hasNext()) {
                ScanResult network = iterator.next();
                if(!network.SSID.toLowerCase().contains(mFilter.toLowerCase())) {
                    iterator.remove();
                }
            }
        }

        if(mExcludeFilter != null) {
            Iterator<ScanResult> iterator = results.iterator();
            while(iterator.hasNext()) {
                ScanResult network = iterator.next();
                if(network.SSID.toLowerCase().contains(mExcludeFilter.toLowerCase())) {
                    // Logs each SSID dropped by the exclude filter at error level.
                    Log.e("Helper", "SSID: " + network.SSID);
                    iterator.remove();
                }
            }
        }

        return results;
    }

    /**
     * An open network or a preset password skips the dialog, and then onPasswordEntered is never
     * called, so the caller connects directly. Otherwise mPassword is filled later from the
     * dialog, and onPasswordEntered tells the listener it is available.
     */
    public void createNetwork(ScanResult network) {
        mCurrentNetwork = network;

        if(isNetworkSecured(mCurrentNetwork) && mPassword == null) {
            String hint = mContext.getString(R.string.wifi_connect_password_hint) + " " + mCurrentNetwork.SSID;

            if (mActivity != null) {
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.wifi_connect_connection)
                        .positiveText(R.string.wifi_connect_connect_btn)
                        .negativeText(R.string.negative_cancel)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .input(hint, null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // An empty entry is stored as an empty string, not null, so
                                // connectToNetwork still takes its password branch.
                                mPassword = input.toString();
                                if (mListener != null) mListener.onPasswordEntered();
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(mContext)
                        .title(R.string.wifi_connect_connection)
                        .positiveText(R.string.wifi_connect_connect_btn)
                        .negativeText(R.string.negative_cancel)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .input(hint, null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                mPassword = input.toString();
                                if (mListener != null) mListener.onPasswordEntered();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Clears the stored password and, for a secured current network, shows the same dialog again;
     * for an open network it just leaves mPassword null.
     */
    public void modifyPassword() {
        mPassword = null;

        // After the reset the password test always holds, so only the security of the current
        // network decides.
        if(isNetworkSecured(mCurrentNetwork) && mPassword == null) {
            String hint = mContext.getString(R.string.wifi_connect_password_hint) + " " + mCurrentNetwork.SSID;

            if (mActivity != null) {
                new MaterialDialog.Builder(mActivity)
                        .title(R.string.wifi_connect_connection)
                        .positiveText(R.string.wifi_connect_connect_btn)
                        .negativeText(R.string.negative_cancel)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .input(hint, null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                mPassword = input.toString();
                                if (mListener != null) mListener.onPasswordEntered();
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(mContext)
                        .title(R.string.wifi_connect_connection)
                        .positiveText(R.string.wifi_connect_connect_btn)
                        .negativeText(R.string.negative_cancel)
                        .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .input(hint, null, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                mPassword = input.toString();
                                if (mListener != null) mListener.onPasswordEntered();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * WEP networks get the password as WEP key 0, and every other secured type, EAP included, gets
     * it as the pre-shared key.
     */
    public void connectToNetwork() {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + mCurrentNetwork.SSID + "\"";

        if(mPassword != null) {
            switch(getSecurity(mCurrentNetwork)) {
                case SECURITY_WEP:
                    // Quoting marks the key as ASCII text rather than hex digits; the same holds
                    // for the pre-shared key below.
                    configuration.wepKeys[0] = "\"" + mPassword + "\"";
                    configuration.wepTxKeyIndex = 0;
                    configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    break;
                default:
                    configuration.preSharedKey = "\"" + mPassword + "\"";
                    break;
            }
        } else {
            // With no password the configuration allows no key management, which describes an open
            // network.
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // addNetwork returns -1 when the system rejects the configuration, and the steps below
        // still run with that id.
        int netid = mManager.addNetwork(configuration);
        // enableNetwork with true also disables the other saved networks, so the reconnect after
        // this disconnect goes to the new entry.
        mManager.disconnect();
        mManager.enableNetwork(netid, true);
        mManager.reconnect();
    }

    /**
     * Takes the SSID, password and optional security strings directly; a null secType or
     * secDetails is derived from mCurrentNetwork's capabilities. Unlike connectToNetwork, a WEP
     * key is used exactly as passed, so a text key must arrive already quoted, while a WPA
     * password is wrapped in quotes here.
     */
    public void addWifiConfig(String networkName, String password, String secType, String secDetails) {
        Log.d(getClass().getCanonicalName(), "Inside addWifiConfig...");
        if (networkName == null) {
            throw new IllegalArgumentException("Required parameters can not be NULL #");
        }

        WifiConfiguration conf = new WifiConfiguration();
        // Quoted on every API level: an unquoted SSID is read as hex digits
        conf.SSID = "\"" + networkName + "\"";

        // A derived type is one of WEP, WPA, EAP or NONE. EAP matches none of the branches below,
        // so such a network gets only its SSID and cipher settings.
        String sectype = secType == null ? getSecurityParam(mCurrentNetwork.capabilities) : secType;

        Log.d(getClass().getCanonicalName(), "Security Type :: " + sectype);
        if (sectype.equalsIgnoreCase("WEP")) {
            conf.wepKeys[0] = password;
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        } else if (sectype.equalsIgnoreCase("NONE")) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        } else if ("WPA".equalsIgnoreCase(sectype) || "WPA2".equalsIgnoreCase(sectype) || "WPA/WPA2 PSK".equalsIgnoreCase(sectype)) {
            // WPA Network
            conf.preSharedKey = "\"" + password + "\"";
            // Allows both RSN and WPA protocols with TKIP and CCMP ciphers, so the entry fits WPA
            // and WPA2 access points alike; a derived WPA2 network lands here because its
            // capabilities contain "WPA".
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        }

        // These cipher bits are added on top of whatever the type branch set and never clear any;
        // NONE adds the pairwise NONE cipher.
        String secdetail = secDetails == null ? getSecurityDetailParam(mCurrentNetwork.capabilities) : secDetails;

        if (secdetail.equalsIgnoreCase("TKIP")) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        } else if (secdetail.equalsIgnoreCase("AES")) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        } else if (secdetail.equalsIgnoreCase("WEP")) {
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        } else if (secdetail.equalsIgnoreCase("NONE")) {
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE);
        }

        android.net.wifi.WifiManager wifiManager = (android.net.wifi.WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        int newNetworkId = wifiManager.addNetwork(conf);
        // Disconnects the current network, if any.
        wifiManager.disconnect();
        // Enable the new network and reconnect
        wifiManager.enableNetwork(newNetworkId, true);
        wifiManager.reconnect();

    }

    /**
     * Scans from the end of the array, so EAP beats WPA and WPA beats WEP when several appear:
     * "[WPA2-EAP-CCMP]" gives EAP. A string with none of them gives NONE, and capabilities must
     * not be null.
     */
    private String getSecurityParam(String capabilities) {
        String security = "NONE";
        String[] securityModes = { "WEP", "WPA", "EAP" };

        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (capabilities.contains(securityModes[i])) {
                security = securityModes[i];
                break;
            }
        }

        return security;
    }

    /**
     * Same reverse scan with priority WEP, then AES, then TKIP; a string containing both TKIP and
     * AES yields AES.
     */
    private String getSecurityDetailParam(String capabilities) {
        String security = "NONE";
        String[] securityModes = { "TKIP", "AES", "WEP" };

        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (capabilities.contains(securityModes[i])) {
                security = securityModes[i];
                break;
            }
        }

        return security;
    }

    /**
     * Checks in forward order, so here WEP wins where getSecurityParam prefers EAP and WPA; a
     * string containing both WEP and PSK counts as SECURITY_WEP.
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

    /**
     * Every setter is optional and returns the builder for chaining; anything not set reaches
     * WiFiHelper as null.
     */
    public interface IBuilder {
        IBuilder setLogin(String login);
        IBuilder setListener(OnWiFiHandler listener);
        IBuilder setPassword(String pass);
        IBuilder setFilter(String filter);
        IBuilder setExcludeFilter(String exclude);
        WiFiHelper build();
    }

    /**
     * Each constructor fills only one of mActivity and context, and build uses that to pick the
     * WiFiHelper constructor.
     */
    public static class Builder implements IBuilder {
        private AppCompatActivity mActivity;
        private Context context;
        private String mLogin;
        private String mPassword;
        private String mFilter;
        private String mExcludeFilter;
        private OnWiFiHandler mListener;

        public Builder(AppCompatActivity activity) {
            mActivity = activity;
        }

        public Builder(Context ctx) {
            context = ctx;
        }

        @Override
        public IBuilder setLogin(String login) {
            mLogin = login;
            return this;
        }

        @Override
        public IBuilder setListener(OnWiFiHandler listener) {
            mListener = listener;
            return this;
        }

        @Override
        public IBuilder setPassword(String pass) {
            mPassword = pass;
            return this;
        }

        @Override
        public IBuilder setFilter(String filter) {
            mFilter = filter;
            return this;
        }

        @Override
        public IBuilder setExcludeFilter(String exclude) {
            mExcludeFilter = exclude;
            return this;
        }

        @Override
        public WiFiHelper build() {
            // An activity takes precedence. If the activity builder was given null, this falls
            // through to a null context, and the constructor throws when it asks for the system
            // service.
            if (mActivity != null)
                return new WiFiHelper(mActivity, mLogin, mPassword, mFilter, mExcludeFilter, mListener);
            else
                return new WiFiHelper(context, mLogin, mPassword, mFilter, mExcludeFilter, mListener);

        }
    }
}
