package uz.invideo.mobile.invideo.api.pojo;

/**
 * The getCurrentUserTariff answer as CamerasListFragment assembles it: the "danger" error text
 * (empty on success) and the tariffs.
 */
public class TariffInfo {

    private String danger;
    private Success success;

    public TariffInfo(String danger, Success success) {
        this.danger = danger;
        this.success = success;
    }

    public Success getSuccess() {
        return success;
    }
}
