/*
 * A Video with no fields of its own. Its own CREATOR makes a parcelled object come back as a
 * Video_ rather than a Video.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "video" object under "codec_second": the second stream's frame size in pixels, the same
 * fields as {@link Video}.
 */
public class Video_ extends Video
{

    public final static Parcelable.Creator<Video_> CREATOR = new Creator<Video_>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Video_ createFromParcel(Parcel in) {
            return new Video_(in);
        }

        public Video_[] newArray(int size) {
            return (new Video_[size]);
        }

    }
            ;

    protected Video_(Parcel in) {
        // Reuses the parent's reads, so the parcel layout is Video's: width, then height.
        super(in);
    }

    public Video_() {
    }

}
