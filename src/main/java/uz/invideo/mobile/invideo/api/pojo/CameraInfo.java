package uz.invideo.mobile.invideo.api.pojo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import uz.invideo.mobile.invideo.api.IPEYEBasicService;

/**
 * One camera of the user's list, as Gson reads it from the service. Parcelable, so it travels to
 * CameraView and AddOnMapActivity in the "camera_object" extra.
 */
public class CameraInfo implements Parcelable
{

    @SerializedName("devcode")
    @Expose
    private String devcode;
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * The camera's RTSP address, "rtsp://login:password@host:port/path".
     */
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * "1" for a PTZ camera, anything else otherwise.
     */
    @SerializedName("pzt")
    @Expose
    private String pzt;
    @SerializedName("pzt_port")
    @Expose
    private String pztPort;
    /**
     * "0" on demand, "4" recording on motion; other values stream all the time.
     */
    @SerializedName("stream_type")
    @Expose
    private String streamType;
    /**
     * Above zero while the camera is online.
     */
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * Full URL of the poster image, when the service gives one.
     */
    @SerializedName("poster")
    @Expose
    private String poster;
    @SerializedName("lat")
    @Expose
    private String latitude;
    @SerializedName("lng")
    @Expose
    private String longitude;
    public final static Parcelable.Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {


        @SuppressWarnings({
                "unchecked"
        })
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        public CameraInfo[] newArray(int size) {
            return (new CameraInfo[size]);
        }

    }
            ;

    /**
     * Reads in the order writeToParcel writes.
     */
    protected CameraInfo(Parcel in) {
        this.devcode = ((String) in.readValue((String.class.getClassLoader())));
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.url = ((String) in.readValue((String.class.getClassLoader())));
        this.pzt = ((String) in.readValue((String.class.getClassLoader())));
        this.pztPort = ((String) in.readValue((String.class.getClassLoader())));
        this.streamType = ((String) in.readValue((String.class.getClassLoader())));
        this.status = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.poster = ((String) in.readValue((String.class.getClassLoader())));
        this.latitude = ((String) in.readValue((String.class.getClassLoader())));
        this.longitude = ((String) in.readValue((String.class.getClassLoader())));
    }

    public CameraInfo() {
    }

    /**
     * A camera known only by devcode and name (from the maps or an alarm notification): no PTZ,
     * no known stream type, offline, no coordinates. The strings CameraView compares are not null.
     */
    public CameraInfo(String devcode, String name) {
        this.devcode = devcode;
        this.name = name;
        this.url = "";
        this.pzt = "0";
        this.pztPort = "";
        this.streamType = "";
        this.status = 0;
    }

    public String getDevcode() {
        return devcode;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPzt() {
        return pzt;
    }

    public String getPztPort() {
        return pztPort;
    }

    public String getStreamType() {
        return streamType;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * The poster image of the camera. The service's "poster" URL when it gives one; otherwise the
     * service's poster address for this devcode at the given size (1 is the list thumbnail).
     */
    public String getPosterURL(int size) {
        if (poster != null && !poster.isEmpty()) {
            return poster;
        }
        return IPEYEBasicService.serviceUrl() + "cameras/poster?devcode=" + Uri.encode(devcode) + "&size=" + size;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(devcode);
        dest.writeValue(name);
        dest.writeValue(url);
        dest.writeValue(pzt);
        dest.writeValue(pztPort);
        dest.writeValue(streamType);
        dest.writeValue(status);
        dest.writeValue(poster);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
    }

    public int describeContents() {
        return 0;
    }

}
