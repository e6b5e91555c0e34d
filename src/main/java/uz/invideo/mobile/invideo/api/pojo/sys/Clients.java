/*
 * Maps a JSON object of eight integer counters onto boxed Integer fields through Gson, using the
 * keys all, rtmp, rtsp, hls, mjpeg, ts, webrtc and dash. It also makes them Parcelable:
 * writeToParcel and the Parcel constructor walk the fields in the same fixed order. A Clients
 * object written by one component is therefore rebuilt field by field by CREATOR on the other
 * side.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Clients implements Parcelable
{

    @SerializedName("all")
    @Expose
    private Integer all;
    @SerializedName("rtmp")
    @Expose
    private Integer rtmp;
    @SerializedName("rtsp")
    @Expose
    private Integer rtsp;
    @SerializedName("hls")
    @Expose
    private Integer hls;
    @SerializedName("mjpeg")
    @Expose
    private Integer mjpeg;
    @SerializedName("ts")
    @Expose
    private Integer ts;
    @SerializedName("webrtc")
    @Expose
    private Integer webrtc;
    @SerializedName("dash")
    @Expose
    private Integer dash;

    /**
     * CREATOR is the static field Android looks up to rebuild a Clients from a Parcel; newArray
     * serves Parcel when it reads an array of this type.
     */
    public final static Parcelable.Creator<Clients> CREATOR = new Creator<Clients>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Clients createFromParcel(Parcel in) {
            return new Clients(in);
        }

        public Clients[] newArray(int size) {
            return (new Clients[size]);
        }

    }
            ;

    /**
     * These reads must follow the order of writeToParcel exactly: swapping two lines would
     * silently put the rtmp count into rtsp, because every slot is an Integer and no cast fails.
     */
    protected Clients(Parcel in) {
        this.all = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.rtmp = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.rtsp = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.hls = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.mjpeg = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.ts = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.webrtc = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.dash = ((Integer) in.readValue((Integer.class.getClassLoader())));
    }

    public Clients() {
    }

    public Integer getAll() {
        return all;
    }

    public void setAll(Integer all) {
        this.all = all;
    }

    public Integer getRtmp() {
        return rtmp;
    }

    public void setRtmp(Integer rtmp) {
        this.rtmp = rtmp;
    }

    public Integer getRtsp() {
        return rtsp;
    }

    public void setRtsp(Integer rtsp) {
        this.rtsp = rtsp;
    }

    public Integer getHls() {
        return hls;
    }

    public void setHls(Integer hls) {
        this.hls = hls;
    }

    public Integer getMjpeg() {
        return mjpeg;
    }

    public void setMjpeg(Integer mjpeg) {
        this.mjpeg = mjpeg;
    }

    public Integer getTs() {
        return ts;
    }

    public void setTs(Integer ts) {
        this.ts = ts;
    }

    public Integer getWebrtc() {
        return webrtc;
    }

    public void setWebrtc(Integer webrtc) {
        this.webrtc = webrtc;
    }

    public Integer getDash() {
        return dash;
    }

    public void setDash(Integer dash) {
        this.dash = dash;
    }

    /**
     * A new field has to be added here and in the Parcel constructor at the same position.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(all);
        dest.writeValue(rtmp);
        dest.writeValue(rtsp);
        dest.writeValue(hls);
        dest.writeValue(mjpeg);
        dest.writeValue(ts);
        dest.writeValue(webrtc);
        dest.writeValue(dash);
    }

    public int describeContents() {
        return 0;
    }

}
