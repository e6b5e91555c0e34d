/*
 * Pairs a Video_ and an Audio_ object, parsed from the JSON keys video and audio, and parcels both
 * so the pair can be passed between Android components.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CodecSecond implements Parcelable
{

    @SerializedName("video")
    @Expose
    private Video_ video;
    @SerializedName("audio")
    @Expose
    private Audio_ audio;
    public final static Parcelable.Creator<CodecSecond> CREATOR = new Creator<CodecSecond>() {


        @SuppressWarnings({
                "unchecked"
        })
        public CodecSecond createFromParcel(Parcel in) {
            return new CodecSecond(in);
        }

        public CodecSecond[] newArray(int size) {
            return (new CodecSecond[size]);
        }

    }
            ;

    /**
     * readValue rebuilds each nested object with the given class loader, which it needs to resolve
     * the nested type. video is read first because writeToParcel writes it first, and a null field
     * is read back as null.
     */
    protected CodecSecond(Parcel in) {
        this.video = ((Video_) in.readValue((Video_.class.getClassLoader())));
        this.audio = ((Audio_) in.readValue((Audio_.class.getClassLoader())));
    }

    public CodecSecond() {
    }

    public Video_ getVideo() {
        return video;
    }

    public void setVideo(Video_ video) {
        this.video = video;
    }

    public Audio_ getAudio() {
        return audio;
    }

    public void setAudio(Audio_ audio) {
        this.audio = audio;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(video);
        dest.writeValue(audio);
    }

    public int describeContents() {
        return 0;
    }

}
