package uz.invideo.mobile.invideo.api.pojo;

import java.util.Map;

/**
 * The "success" part of the getCurrentUserTariff answer: the camera's current tariff id and the
 * tariffs by id, in the order the answer lists them.
 */
public class Success {

    private String current_tariff_id;
    private Map<String, TariffDetail> tariff;

    public Success(String current_tariff_id, Map<String, TariffDetail> tariff) {
        this.current_tariff_id = current_tariff_id;
        this.tariff = tariff;
    }

    public String getCurrent_tariff_id() {
        return current_tariff_id;
    }

    public Map<String, TariffDetail> getTariff() {
        return tariff;
    }
}
