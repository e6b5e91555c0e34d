/*
 * Models one detailed record parsed by Gson: text fields for name, description and mode, integer
 * flags and counters, a disk value, and nested Network, Codec, CodecSecond and Clients objects.
 * Every field can be null when its JSON key is missing. For transfer between Android components,
 * writeToParcel writes all fifteen fields in declaration order, and the protected Parcel
 * constructor reads them back in that same order. Nested objects are carried whole inside the same
 * parcel. The object is a plain mutable holder whose setters replace values without checks.
 */
package uz.invideo.mobile.invideo.api.pojo.sys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message implements Parcelable
{

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("mode")
    @Expose
    private String mode;
    @SerializedName("ondemand")
    @Expose
    private Integer ondemand;
    @SerializedName("nvr")
    @Expose
    private Integer nvr;
    @SerializedName("nvr_time")
    @Expose
    private Integer nvrTime;
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * disk is a Long, unlike the other counters, so Gson can read values above 2147483647 that an
     * Integer field could not hold.
     */
    @SerializedName("disk")
    @Expose
    private Long disk;
    @SerializedName("alarm")
    @Expose
    private Integer alarm;
    @SerializedName("alarm_second")
    @Expose
    private Integer alarmSecond;
    @SerializedName("average")
    @Expose
    private Integer average;
    /**
     * Gson fills the nested objects from the matching JSON sub-objects, and a missing sub-object
     * leaves the field null, so callers must check before chaining getters such as
     * getClients().getAll().
     */
    @SerializedName("network")
    @Expose
    private Network network;
    @SerializedName("codec")
    @Expose
    private Codec codec;
    @SerializedName("codec_second")
    @Expose
    private CodecSecond codecSecond;
    @SerializedName("clients")
    @Expose
    private Clients clients;
    public final static Parcelable.Creator<Message> CREATOR = new Creator<Message>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        public Message[] newArray(int size) {
            return (new Message[size]);
        }

    }
            ;

    /**
     * Fields are read in exactly the order writeToParcel writes them. readValue returns each value
     * as the type it was written with, so if the two orders drifted across a type boundary, the
     * cast to Integer or Long would throw. Two swapped Integer fields, by contrast, would go
     * unnoticed.
     */
    protected Message(Parcel in) {
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.description = ((String) in.readValue((String.class.getClassLoader())));
        this.mode = ((String) in.readValue((String.class.getClassLoader())));
        this.ondemand = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.nvr = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.nvrTime = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.status = ((Integer) in.readValue((Integer.class.getClassLoader())));
        // The cast to Long matches writeValue storing disk as a Long; reading it as an Integer
        // would fail with a ClassCastException.
        this.disk = ((Long) in.readValue((Long.class.getClassLoader())));
        this.alarm = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.alarmSecond = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.average = ((Integer) in.readValue((Integer.class.getClassLoader())));
        // Each nested value is rebuilt with its own class's loader so that readValue can resolve
        // the nested type.
        this.network = ((Network) in.readValue((Network.class.getClassLoader())));
        this.codec = ((Codec) in.readValue((Codec.class.getClassLoader())));
        this.codecSecond = ((CodecSecond) in.readValue((CodecSecond.class.getClassLoader())));
        this.clients = ((Clients) in.readValue((Clients.class.getClassLoader())));
    }

    public Message() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Integer getOndemand() {
        return ondemand;
    }

    public void setOndemand(Integer ondemand) {
        this.ondemand = ondemand;
    }

    public Integer getNvr() {
        return nvr;
    }

    public void setNvr(Integer nvr) {
        this.nvr = nvr;
    }

    public Integer getNvrTime() {
        return nvrTime;
    }

    public void setNvrTime(Integer nvrTime) {
        this.nvrTime = nvrTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getDisk() {
        return disk;
    }

    public void setDisk(Long disk) {
        this.disk = disk;
    }

    public Integer getAlarm() {
        return alarm;
    }

    public void setAlarm(Integer alarm) {
        this.alarm = alarm;
    }

    public Integer getAlarmSecond() {
        return alarmSecond;
    }

    public void setAlarmSecond(Integer alarmSecond) {
        this.alarmSecond = alarmSecond;
    }

    public Integer getAverage() {
        return average;
    }

    public void setAverage(Integer average) {
        this.average = average;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public Codec getCodec() {
        return codec;
    }

    public void setCodec(Codec codec) {
        this.codec = codec;
    }

    public CodecSecond getCodecSecond() {
        return codecSecond;
    }

    public void setCodecSecond(CodecSecond codecSecond) {
        this.codecSecond = codecSecond;
    }

    public Clients getClients() {
        return clients;
    }

    public void setClients(Clients clients) {
        this.clients = clients;
    }

    /**
     * The order here defines the parcel layout; any new field must be appended at the same
     * position in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(name);
        dest.writeValue(description);
        dest.writeValue(mode);
        dest.writeValue(ondemand);
        dest.writeValue(nvr);
        dest.writeValue(nvrTime);
        dest.writeValue(status);
        dest.writeValue(disk);
        dest.writeValue(alarm);
        dest.writeValue(alarmSecond);
        dest.writeValue(average);
        dest.writeValue(network);
        dest.writeValue(codec);
        dest.writeValue(codecSecond);
        dest.writeValue(clients);
    }

    public int describeContents() {
        return 0;
    }

}
