package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of getCameraSysInfo: the "orign" object, which holds the stream's code, status and
 * Message.
 */
public class CameraCharacteristics implements Parcelable
{

    @SerializedName("orign")
    @Expose
    private Orign orign;
    public final static Parcelable.Creator<CameraCharacteristics> CREATOR = new Creator<CameraCharacteristics>() {


        @SuppressWarnings({
                "unchecked"
        })
        public CameraCharacteristics createFromParcel(Parcel in) {
            return new CameraCharacteristics(in);
        }

        public CameraCharacteristics[] newArray(int size) {
            return (new CameraCharacteristics[size]);
        }

    }
            ;

    protected CameraCharacteristics(Parcel in) {
        this.orign = ((Orign) in.readValue((Orign.class.getClassLoader())));
    }

    public CameraCharacteristics() {
    }

    public Orign getOrign() {
        return orign;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(orign);
    }

    public int describeContents() {
        return 0;
    }

}
