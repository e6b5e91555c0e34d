/*
 * Gson fills width and height from the JSON keys named in the annotations. The Parcelable methods
 * carry both values between Android components, keeping nulls.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "video" object under "codec": the main stream's frame size in pixels. The fields are
 * boxed, so a key missing from the JSON stays null.
 */
public class Video implements Parcelable
{

    @SerializedName("width")
    @Expose
    private Integer width;
    @SerializedName("height")
    @Expose
    private Integer height;
    /**
     * Android uses this to rebuild objects from a parcel; newArray returns a typed array of the
     * requested size.
     */
    public final static Parcelable.Creator<Video> CREATOR = new Creator<Video>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return (new Video[size]);
        }

    }
            ;

    /**
     * Reads in the same order writeToParcel writes them, width then height. readValue uses the
     * type tag that writeValue stored, so a null field comes back as null.
     */
    protected Video(Parcel in) {
        this.width = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.height = ((Integer) in.readValue((Integer.class.getClassLoader())));
    }

    public Video() {
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    /**
     * The order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(width);
        dest.writeValue(height);
    }

    public int describeContents() {
        return 0;
    }

}
