/*
 * Shows alerts in a RecyclerView, one row each, with start and end times, date and length, and one
 * row highlighted. The adapter holds the alert list and the selected index. Each holder formats
 * one alert and reports taps back by adapter position through the shared click interface. A null
 * list makes the adapter show a single placeholder row, which is inflated but never bound.
 */
package uz.invideo.mobile.invideo.utils.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import uz.invideo.mobile.invideo.R;
import uz.invideo.mobile.invideo.api.pojo.Alert;
import uz.invideo.mobile.invideo.api.pojo.AlertList;

@SuppressWarnings("ConstantConditions")
public class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.AlertsHolder> {
    private static final int DUMMY = 0;
    private static final int REAL = 1;

    /**
     * Index of the highlighted row; -1 matches no position, so nothing is highlighted.
     */
    private int selectedItem = -1;
    private AlertList alerts;
    private OnClickListener listener;


    public AlertListAdapter(AlertList alerts, OnClickListener listener) {
        this.alerts = alerts;
        this.listener = listener;
    }

    /**
     * Resets the highlight because the old index could point at a different alert in the new list.
     */
    public void setAlerts(AlertList alerts) {
        selectedItem = -1;
        this.alerts = alerts;
    }

    /**
     * Only stores the index; rows pick up the new highlight the next time they are bound.
     */
    public void selectedItem(int position) {
        selectedItem = position;
    }

    public void clearAlertsList() {
        this.alerts = null;
    }

    /**
     * Unlike getItemCount, this gives 0 rather than 1 for the placeholder when the list is null.
     */
    public int getRealAlertsSize() {
        int s = 0;
        if (alerts != null) {
            s = alerts.getAlerts().size();
        }
        return s;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (alerts != null) {
            type = REAL;
        } else {
            type = DUMMY;
        }
        return type;
    }

    @Override
    public AlertsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == DUMMY) {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.alert_one_item_dummy, parent, false);

        } else {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.alert_one_item, parent, false);

        }
        return new AlertsHolder(itemView, listener);
    }

    /**
     * Returns null rather than throwing when no list is set or the position is past the end.
     */
    public Alert getAlert(int position) {
        Alert alert = null;
        if (alerts != null && position < alerts.getAlerts().size()) {
            alert = alerts.getAlerts().get(position);
        }
        return alert;
    }

    @Override
    public void onBindViewHolder(AlertsHolder holder, int position) {
        if (alerts != null)
            holder.bind(alerts.getAlerts().get(position), selectedItem, position);
    }

    @Override
    public int getItemCount() {
        int s;
        if (alerts == null) {
            s = 1;
        } else {
            s = alerts.getAlerts().size();
        }
        return s;
    }

    public static class AlertsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int normalColor = Color.parseColor("#424242");
        int selectedColor = Color.parseColor("#212121");

        RelativeLayout container;

        TextView date;
        TextView duration;

        OnClickListener listener;

        public AlertsHolder(View itemView, OnClickListener listener) {
            super(itemView);

            container = (RelativeLayout)itemView.findViewById(R.id.alert_one_item_container);

            date = (TextView)itemView.findViewById(R.id.alert_one_item_date);
            duration = (TextView)itemView.findViewById(R.id.alert_one_item_duration);

            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        public void bind(Alert alert, int selected, int position) {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // Every bind sets the background, so a recycled holder never keeps an old highlight.
            if (position == selected) {
                container.setBackgroundColor(selectedColor);
            } else {
                container.setBackgroundColor(normalColor);
            }
            Date start_time = new Date(alert.getStart_time());
            Date end_time = new Date(alert.getEnd_time());

            SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
            SimpleDateFormat sdf_date = new SimpleDateFormat("d MMM y");

            sdf_time.setTimeZone(tz);

            String dateString = sdf_time.format(start_time) + " - " + sdf_time.format(end_time) + " / " + sdf_date.format(start_time);
            date.setText(dateString);

            // The times are in milliseconds, so dividing by 1000 gives whole seconds and drops the
            // remainder.
            long durationTime = (alert.getEnd_time() - alert.getStart_time()) / 1000L;
            int mnts = 0;
            int secs;
            // E.g. 125000 ms gives 125 s, so mnts 2 and secs 5, shown as "02:05"; 45 s shows
            // "00:45". Minutes are not carried into hours, so 3725 s shows "62:05".
            if (durationTime >= 60) {
                mnts = (int) (durationTime / 60);
                secs = (int) (durationTime % 60);
            } else {
                secs = (int) durationTime;
            }
            duration.setText(String.format(Locale.US, "%02d:%02d", mnts, secs));
        }

        @Override
        public void onClick(View view) {
            // Reports the row's current adapter position rather than the position it was bound at.
            listener.onClick(getAdapterPosition());
        }
    }
}
