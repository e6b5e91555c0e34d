package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The "network" object of Message. The app reads none of its keys, so none are mapped and Gson
 * skips its content; the holder only keeps Message's shape and parcel order.
 */
public class Network implements Parcelable
{

    public final static Parcelable.Creator<Network> CREATOR = new Creator<Network>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Network createFromParcel(Parcel in) {
            return new Network(in);
        }

        public Network[] newArray(int size) {
            return (new Network[size]);
        }

    }
            ;

    /**
     * Nothing is written, so nothing is read.
     */
    protected Network(Parcel in) {
    }

    public Network() {
    }

    public void writeToParcel(Parcel dest, int flags) {
    }

    public int describeContents() {
        return 0;
    }

}
