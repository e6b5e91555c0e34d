package uz.invideo.mobile.invideo.api.pojo;

/**
 * One motion alarm of a camera: start and end in epoch milliseconds, and the share of the frame
 * in motion (percent, 0 when unknown).
 */
public class Alert {

    private String devcode;
    private long start_time;
    private long end_time;
    private float percent;

    public Alert(String devcode, long start_time, long end_time) {
        this(devcode, start_time, end_time, 0f);
    }

    public Alert(String devcode, long start_time, long end_time, float percent) {
        this.devcode = devcode;
        this.start_time = start_time;
        this.end_time = end_time;
        this.percent = percent;
    }

    public String getDevcode() {
        return devcode;
    }

    public long getStart_time() {
        return start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public float getPercent() {
        return percent;
    }
}
