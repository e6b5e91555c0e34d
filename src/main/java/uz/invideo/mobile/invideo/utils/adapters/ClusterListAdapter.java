/*
 * Shows public cameras as rows with a name and a rounded thumbnail, using one layout for every
 * row. Taps report the row's adapter position through the shared click interface, and getCamera
 * lets the listener look up the camera at that position. A null list counts as one row, which is
 * created but left unbound.
 */
package uz.invideo.mobile.invideo.utils.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.pojo.PublicCamera;

public class ClusterListAdapter extends RecyclerView.Adapter<ClusterListAdapter.CamerasHolder> {

    /**
     * May be null; getItemCount and onBindViewHolder check for it, but getCamera does not.
     */
    private List<PublicCamera> cameraInfos;
    private OnClickListener listener;
    private Context context;

    public ClusterListAdapter(Context context, List<PublicCamera> cameraInfos, OnClickListener listener) {
        this.cameraInfos = cameraInfos;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public CamerasHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        CamerasHolder holder;

        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cameras_camera_one_item_map, parent, false);
        // Every holder gets the same listener; a null listener leaves the rows unclickable.
        holder = new CamerasHolder(itemView, listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(CamerasHolder holder, int position) {
        if (cameraInfos != null)
            holder.bind(context, cameraInfos.get(position));
    }

    public void setCameras(List<PublicCamera> cameras) {
        this.cameraInfos = cameras;
    }

    @Override
    public int getItemCount() {
        int s;
        if (cameraInfos == null) {
            // One row for a null list; since there is a single view type, it uses the same map
            // layout but shows no data.
            s = 1;
        } else {
            s = cameraInfos.size();
        }
        return s;
    }

    public PublicCamera getCamera(int position) {
        return cameraInfos.get(position);
    }

    static class CamerasHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        RoundedImageView thumb;

        OnClickListener listener;

        public CamerasHolder(View itemView, OnClickListener listener) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.camera_one_item_title);
            this.thumb = (RoundedImageView) itemView.findViewById(R.id.camera_item_thumb);

            if (listener != null) {
                this.listener = listener;
                itemView.setOnClickListener(this);
            }
        }

        public void bind(Context context, PublicCamera camera) {
            // Loads the thumbnail asynchronously with no placeholder image, while the name is set
            // at once.
            Picasso.with(context)
                    .load(camera.getThumbURL())
                    .into(thumb);
            title.setText(camera.getName());
        }

        @Override
        public void onClick(View view) {
            listener.onClick(getAdapterPosition());
        }
    }
}
