package uz.invideo.mobile.invideo.api.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One tariff of the getCurrentUserTariff answer. Every field is text; activeu is "1" for a
 * tariff the user may choose and "0" otherwise.
 */
public class TariffDetail {

    @SerializedName("tariff_id")
    @Expose
    private String tariff_id;
    @SerializedName("tariff_name")
    @Expose
    private String tariff_name;
    @SerializedName("tariff_cost_length")
    @Expose
    private String tariff_cost_length;
    @SerializedName("tariff_desc")
    @Expose
    private String tariff_desc;
    @SerializedName("activeu")
    @Expose
    private String activeu;

    public String getTariff_id() {
        return tariff_id;
    }

    public String getTariff_name() {
        return tariff_name;
    }

    public String getTariff_cost_length() {
        return tariff_cost_length;
    }

    public String getTariff_desc() {
        return tariff_desc;
    }

    public String getActiveu() {
        return activeu;
    }
}
