package uz.invideo.mobile.invideo.api.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The alarms of one answer of getAlarmRange, in the order they were added, with the answer's
 * code.
 */
public class AlertList {

    private int code;
    private List<Alert> alerts = new ArrayList<>();

    public AlertList(int code) {
        this.code = code;
    }

    public void addAlert(Alert alert) {
        alerts.add(alert);
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
