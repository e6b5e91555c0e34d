/*
 * Lists cameras in a RecyclerView as single-column rows or as a two-column grid. Cameras found in
 * a separate selection list get a multi-select layout. getItemViewType combines the selection, the
 * grid flag and whether a list is set into one of five view types, and onCreateViewHolder inflates
 * the matching layout. Each holder shows the camera's name, its poster image, and a stream-type
 * icon with live or offline state. Only the normal and grid layouts get the click listener, so
 * selected cameras and the placeholder ignore taps; a null camera list gives one placeholder row
 * that is never bound.
 */
package uz.invideo.mobile.invideo.utils.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.pojo.CameraInfo;

public class CamerasListAdapter extends RecyclerView.Adapter<CamerasListAdapter.CamerasHolder> {
    private static final int DUMMY = 0;
    private static final int REAL = 1;
    private static final int MULTI = 2;
    private static final int REAL_GRID = 3;
    private static final int MULTI_GRID = 4;

    private Integer user_id;
    /**
     * Controls both the layout chosen for each row and whether the text status is shown.
     */
    private boolean isGridLayout = false;

    private List<CameraInfo> cameraInfos;
    /**
     * Cameras that get the multi layout; they are matched against cameraInfos with contains, so
     * the match depends on CameraInfo's equals.
     */
    private List<CameraInfo> selectedCameras;

    private OnClickListener listener;
    private Context context;

    public CamerasListAdapter(Context context, List<CameraInfo> cameraInfos, OnClickListener listener) {
        this.cameraInfos = cameraInfos;
        this.context = context;
        this.listener = listener;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    /**
     * Sets both lists at once; a null or empty selection returns every camera to its normal
     * layout.
     */
    public void setMultiInfo (List<CameraInfo> selectedCameras, List<CameraInfo> cameraInfos) {
        this.cameraInfos = cameraInfos;
        this.selectedCameras = selectedCameras;
    }

    @Override
    public CamerasHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        CamerasHolder holder;

        if (viewType == DUMMY) {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cameras_no_camera_item, parent, false);

            // The placeholder holder gets no listener, so the row ignores taps.
            holder = new CamerasHolder(itemView, null);

        } else if (viewType == MULTI) {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cameras_camera_multi_one_item, parent, false);
            // Selected cameras get a holder without a listener, so tapping them does nothing.
            holder = new CamerasHolder(itemView, null);

        } else if (viewType == MULTI_GRID) {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cameras_camera_multi_one_item_grid, parent, false);
            // Minimum width is half the parent's measured width, e.g. 1080 px gives 540, so two
            // cells fill a row; a parent not yet measured gives 0 and so no minimum.
            int width = parent.getMeasuredWidth() / 2;
            itemView.setMinimumWidth(width);
            holder = new CamerasHolder(itemView, null);

        } else if (viewType == REAL_GRID) {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cameras_camera_one_item_grid, parent, false);

            int width = parent.getMeasuredWidth() / 2;
            itemView.setMinimumWidth(width);
            holder = new CamerasHolder(itemView, listener);

        } else {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cameras_camera_one_item, parent, false);

            holder = new CamerasHolder(itemView, listener);

        }

        return holder;
    }

    /**
     * Only stores the flag; existing rows keep their layout until view types are requested again.
     */
    public void setGridLayout(boolean isSet) {
        isGridLayout = isSet;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        // Selection is checked first, so a selected camera gets a multi layout in either mode. An
        // empty or null selection, or no cameras, falls through to the layouts below.
        if (cameraInfos != null && selectedCameras != null && selectedCameras.size() > 0 && selectedCameras.contains(cameraInfos.get(position))) {
            if (!isGridLayout) {
                type = MULTI;
            } else {
                type = MULTI_GRID;
            }
        } else if (cameraInfos != null) {
            if (!isGridLayout) {
                type = REAL;
            } else {
                type = REAL_GRID;
            }
        } else {
            type = DUMMY;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(CamerasHolder holder, int position) {
        // The placeholder row is skipped since there is no camera to show.
        if (cameraInfos != null)
            holder.bind(context, cameraInfos.get(position), user_id, isGridLayout);
    }

    public void setCameras(List<CameraInfo> cameras) {
        this.cameraInfos = cameras;
    }

    @Override
    public int getItemCount() {
        int s;
        if (cameraInfos == null) {
            s = 1;
        } else {
            s = cameraInfos.size();
        }
        return s;
    }

    /**
     * Has no null or range check, so a null list or a bad position throws here.
     */
    public CameraInfo getCamera(int position) {
        return cameraInfos.get(position);
    }

    static class CamerasHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView thumb;
        TextView textStatus;
        ImageView type;
        ImageView status;

        OnClickListener listener;

        /**
         * Clicks are wired only when a listener is given, so listener is never null inside
         * onClick.
         */
        public CamerasHolder(View itemView, OnClickListener listener) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.camera_one_item_title);
            this.thumb = (ImageView) itemView.findViewById(R.id.camera_item_thumb);
            this.textStatus = (TextView) itemView.findViewById(R.id.camera_item_camera_status);
            this.type = (ImageView) itemView.findViewById(R.id.camera_one_item_type);
            this.status = (ImageView) itemView.findViewById(R.id.camera_one_item_status);

            if (listener != null) {
                this.listener = listener;
                itemView.setOnClickListener(this);
            }
        }

        public void bind(Context context, CameraInfo camera, Integer user_id, boolean isGrid) {

            // Stream type "0" always shows ONDEMAND with a green play icon, whatever the status.
            // Type "4" and any other type show LIVE when getStatus is above 0 and OFFLINE
            // otherwise, and differ only in the type icon.
            switch (camera.getStreamType()) {
                case "0":
                    textStatus.setText("ONDEMAND");
                    type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ondemand));
                    status.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_green_500_24dp));
                    break;
                case "4":
                    if (camera.getStatus() > 0) {
                        textStatus.setText("LIVE");
                        type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_frame_run));
                        status.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_green_500_24dp));
                    } else {
                        textStatus.setText("OFFLINE");
                        type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_frame_run));
                        status.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stop_red_500_24dp));
                    }
                    break;
                default:
                    if (camera.getStatus() > 0) {
                        textStatus.setText("LIVE");
                        type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_full_camera));
                        status.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_green_500_24dp));
                    } else {
                        textStatus.setText("OFFLINE");
                        type.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_full_camera));
                        status.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stop_red_500_24dp));
                    }
                    break;
            }

            // Picasso loads the poster asynchronously and shows the placeholder drawable until it
            // arrives; it also cancels any earlier load into the same recycled view.
            Picasso.with(context)
                .load(camera.getPosterURL(1))
                .placeholder(R.drawable.invideo_placeholder)
                .into(thumb);
            title.setText(camera.getName());

            // Grid cells hide the text status, so only the icons show the camera's state there.
            textStatus.setVisibility((isGrid ? View.GONE : View.VISIBLE));
        }

        @Override
        public void onClick(View view) {
            listener.onClick(getAdapterPosition());
        }
    }
}
