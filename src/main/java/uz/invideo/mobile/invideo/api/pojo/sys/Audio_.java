/*
 * Holds one codec string that Gson reads from the JSON key "codec", and lets it pass between
 * Android components as a Parcelable. The protected Parcel constructor reads back exactly the one
 * value that writeToParcel writes.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Audio_ implements Parcelable
{

    @SerializedName("codec")
    @Expose
    private String codec;
    public final static Parcelable.Creator<Audio_> CREATOR = new Creator<Audio_>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Audio_ createFromParcel(Parcel in) {
            return new Audio_(in);
        }

        public Audio_[] newArray(int size) {
            return (new Audio_[size]);
        }

    }
            ;

    protected Audio_(Parcel in) {
        this.codec = ((String) in.readValue((String.class.getClassLoader())));
    }

    public Audio_() {
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so a null codec survives the round trip and
        // comes back as null.
        dest.writeValue(codec);
    }

    public int describeContents() {
        return 0;
    }

}
