package uz.invideo.mobile.invideo.utils.onvif;

/**
 * An ONVIF device that answered a WS-Discovery probe: its name (from the onvif name scope), its
 * host address and its device service URL. Two answers with the same service URL and address are
 * the same device.
 */
public class Device {
    private final String name;
    private final String address;
    private final String serviceUrl;

    public Device(String name, String address, String serviceUrl) {
        this.name = name;
        this.address = address;
        this.serviceUrl = serviceUrl;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Device)) return false;
        Device other = (Device) o;
        return (serviceUrl == null ? other.serviceUrl == null : serviceUrl.equals(other.serviceUrl))
                && (address == null ? other.address == null : address.equals(other.address));
    }

    @Override
    public int hashCode() {
        int result = serviceUrl != null ? serviceUrl.hashCode() : 0;
        return 31 * result + (address != null ? address.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Device{name=" + name + ", address=" + address + ", serviceUrl=" + serviceUrl + "}";
    }
}
