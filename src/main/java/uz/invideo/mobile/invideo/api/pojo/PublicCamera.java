package uz.invideo.mobile.invideo.api.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A camera placed on a map: the public map reads these from the service, the private map makes
 * them from the user's cameras that have coordinates. Coordinates are decimal text.
 */
public class PublicCamera {

    @SerializedName("devcode")
    @Expose
    private String devcode;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("url")
    @Expose
    private String url;
    @SerializedName("lat")
    @Expose
    private String lat;
    @SerializedName("lon")
    @Expose
    private String lon;
    @SerializedName("thumb_url")
    @Expose
    private String thumbURL;

    public PublicCamera(String devcode, String name, String url, String lat, String lon, String thumbURL) {
        this.devcode = devcode;
        this.name = name;
        this.url = url;
        this.lat = lat;
        this.lon = lon;
        this.thumbURL = thumbURL;
    }

    public String getDevcode() {
        return devcode;
    }

    public String getName() {
        return name;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getThumbURL() {
        return thumbURL;
    }
}
