package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "codec" object of Message: the main stream's "video" codec data.
 */
public class Codec implements Parcelable
{

    @SerializedName("video")
    @Expose
    private Video video;
    public final static Parcelable.Creator<Codec> CREATOR = new Creator<Codec>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Codec createFromParcel(Parcel in) {
            return new Codec(in);
        }

        public Codec[] newArray(int size) {
            return (new Codec[size]);
        }

    }
            ;

    protected Codec(Parcel in) {
        this.video = ((Video) in.readValue((Video.class.getClassLoader())));
    }

    public Codec() {
    }

    public Video getVideo() {
        return video;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(video);
    }

    public int describeContents() {
        return 0;
    }

}
