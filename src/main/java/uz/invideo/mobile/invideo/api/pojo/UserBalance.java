package uz.invideo.mobile.invideo.api.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's balance and the daily cost of all the user's cameras, both decimal text as the
 * service sends them.
 */
public class UserBalance {

    @SerializedName("balance")
    @Expose
    private String balance;
    @SerializedName("allcost")
    @Expose
    private String allcost;

    public String getBalance() {
        return balance;
    }

    public double getBalanceInDouble() {
        return Double.parseDouble(balance);
    }

    public String getAllcost() {
        return allcost;
    }
}
