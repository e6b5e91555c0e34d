/*
 * Wraps a server response as a numeric code, a Message payload and a status integer, which Gson
 * fills from the keys code, message and status. Parcelling nests the whole Message, and through it
 * its own nested objects, inside the same parcel, in the order code, message, status.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Orign implements Parcelable
{

    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("message")
    @Expose
    private Message message;
    @SerializedName("status")
    @Expose
    private Integer status;
    public final static Parcelable.Creator<Orign> CREATOR = new Creator<Orign>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Orign createFromParcel(Parcel in) {
            return new Orign(in);
        }

        public Orign[] newArray(int size) {
            return (new Orign[size]);
        }

    }
            ;

    /**
     * message is read between the two integers because writeToParcel writes it there; a null
     * message is written with a null tag and read back as null.
     */
    protected Orign(Parcel in) {
        this.code = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.message = ((Message) in.readValue((Message.class.getClassLoader())));
        this.status = ((Integer) in.readValue((Integer.class.getClassLoader())));
    }

    public Orign() {
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(code);
        dest.writeValue(message);
        dest.writeValue(status);
    }

    public int describeContents() {
        return 0;
    }

}
