/*
 * Lists Wi-Fi scan results, each wrapped in a CameraNetwork. A network that carries an image gets
 * a camera row with a thumbnail; any other gets a plain row with SSID, signal bars and a lock
 * icon. A null network list becomes one empty-state row, and isInit decides whether its message
 * shows: hidden right after construction, shown once updateNetworks has supplied null. Taps and
 * long presses on a row's container go to the listener by adapter position.
 */
package uz.invideo.mobile.invideo.utils.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.utils.helpers.CameraNetwork;

public class WifiRVAdapter extends RecyclerView.Adapter<WifiRVAdapter.ViewHolder> {
    /**
     * View type ids; EMPTY is the single row shown for a null list.
     */
    private final int CAMERA = 0x01;
    private final int WIFI = 0x02;
    private final int EMPTY = 0x03;

    private Context mContext;
    private OnClickListener mListener;
    protected List<CameraNetwork> mNetworks;

    /**
     * True from construction until updateNetworks runs; it is only read when binding the empty
     * row.
     */
    private boolean isInit = false;

    /**
     * Without a listener, rows are created with no click handling.
     */
    public WifiRVAdapter(Context context, List<CameraNetwork> networks) {
        super();
        this.mContext = context;
        this.mNetworks = networks;
        isInit = true;
    }

    public WifiRVAdapter(Context context, List<CameraNetwork> networks, OnClickListener listener) {
        super();
        this.mContext = context;
        this.mNetworks = networks;
        this.mListener = listener;
        isInit = true;
    }

    public void updateNetworks(List<CameraNetwork> networks) {
        isInit = false;
        this.mNetworks = networks;
    }

    @Override
    public WifiRVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == CAMERA) {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.view_wifi_camera_one_item, parent, false);

        } else if (viewType == WIFI) { //WIFI Network
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.view_wifi_one_item, parent, false);

        } else { //EMPTY category
            Log.e("ADAPTER", "ITS EMPTY!");
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.view_wifi_empty, parent, false);

        }

        return new WifiRVAdapter.ViewHolder(view, mListener);
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        if (mNetworks == null) {
            type = EMPTY;
        } else if (mNetworks.get(position).getImage() == null){
            type = WIFI;
        } else {
            type = CAMERA;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(WifiRVAdapter.ViewHolder holder, int position) {
        // The empty row binds with the flag alone, since there is no network to show.
        if (mNetworks != null)
            holder.bind(mContext, mNetworks.get(position));
        else
            holder.bind(isInit);
    }

    @Override
    public int getItemCount() {
        return (mNetworks != null ? mNetworks.size() : 1);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout mContainer;
        RelativeLayout mContainerEmpty;

        TextView mSsid;
        ImageView mWifiIcon;
        ImageView mLock;

        ImageView thumb;
        TextView title;

        OnClickListener mListener;

        public ViewHolder(View itemView, OnClickListener listener) {
            super(itemView);

            mContainer = (RelativeLayout) itemView.findViewById(R.id.wifi_one_item_container);
            mContainerEmpty = (RelativeLayout) itemView.findViewById(R.id.wifi_one_item_container_empty);

            mSsid = (TextView) itemView.findViewById(R.id.wifi_one_item_ssid);
            mWifiIcon = (ImageView) itemView.findViewById(R.id.wifi_one_item_icon);
            mLock = (ImageView) itemView.findViewById(R.id.wifi_one_item_lock);

            thumb = (ImageView) itemView.findViewById(R.id.camera_item_thumb);
            title = (TextView) itemView.findViewById(R.id.camera_one_item_title);

            // Handlers are attached only if a listener was given and the layout has this
            // container, so a layout without it gets no click handling.
            if (listener != null && mContainer != null){
                mListener = listener;

                mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClick(getAdapterPosition());
                    }
                });
                mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mListener.onLongClick(getAdapterPosition());
                        // Returning true consumes the long press, so a normal click does not also
                        // fire.
                        return true;
                    }
                });
            }
        }

        public void bind(Context context, CameraNetwork cameraNetwork) {
            // Decides by the image alone, the same test getItemViewType used, so it fills the
            // fields of the matching layout.
            if (cameraNetwork.getImage() == null) {
                mSsid.setText(cameraNetwork.getNetwork().SSID);
                mWifiIcon.setImageDrawable(ContextCompat.getDrawable(context, getWiFiConnectionIcon(cameraNetwork.getNetwork())));

                // INVISIBLE rather than GONE keeps the lock's space in the row.
                mLock.setVisibility(isSecurity(cameraNetwork.getNetwork()) ? View.VISIBLE : View.INVISIBLE);
            } else {
                thumb.setImageBitmap(cameraNetwork.getImage());
                title.setText(cameraNetwork.getNetwork().SSID);
            }
        }

        /**
         * Hides the empty message in the initial state and shows it once a later update has left
         * the list null.
         */
        public void bind(boolean isInit) {
            if (isInit) {
                mContainerEmpty.setVisibility(View.GONE);
            } else {
                mContainerEmpty.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Maps the scan level in dBm to one of five icons. E.g. -90 is at most -87 and above -98,
         * so it gets 2 bars; -110 gives 0 bars and -70 gives 4 bars.
         */
        private static int getWiFiConnectionIcon(ScanResult network){
            int icon;
            int signalLevel = network.level;

            if (signalLevel <= -107) { //   SIGNAL_STRENGTH_NONE_OR_UNKNOWN
                icon = R.drawable.ic_signal_wifi_0_bar_black_24dp;
            } else if (signalLevel <= -98 && signalLevel > -107) { //SIGNAL_STRENGTH_POOR
                icon = R.drawable.ic_signal_wifi_1_bar_black_24dp;
            } else if (signalLevel <= -87 && signalLevel > -98) { //SIGNAL_STRENGTH_MODERATE
                icon = R.drawable.ic_signal_wifi_2_bar_black_24dp;
            } else if (signalLevel <= -76 && signalLevel > -87) { //SIGNAL_STRENGTH_GOOD
                icon = R.drawable.ic_signal_wifi_3_bar_black_24dp;
            } else { //SIGNAL_STRENGTH_GREAT
                icon = R.drawable.ic_signal_wifi_4_bar_black_24dp;
            }

            return icon;
        }

        /**
         * A network counts as secured when its capabilities string names WEP, PSK or EAP;
         * otherwise it is shown as open.
         */
        private static boolean isSecurity(ScanResult network){
            return network.capabilities.contains("WEP")
                    || network.capabilities.contains("PSK")
                    || network.capabilities.contains("EAP");
        }
    }
}
