package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GCM Task: what {@link GcmNetworkManager} runs, named by a
 * tag, run by a {@link GcmTaskService}. The stand-in host is always online and charging does not
 * matter, so the conditions are only kept.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;
    private final boolean persisted;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    Task(Class<? extends GcmTaskService> service, String tag, boolean updateCurrent,
         boolean persisted, int requiredNetwork, boolean requiresCharging) {
        if (service == null) throw new IllegalArgumentException("Must provide a service");
        if (tag == null) throw new IllegalArgumentException("Must provide a tag");
        this.serviceName = service.getName();
        this.tag = tag;
        this.updateCurrent = updateCurrent;
        this.persisted = persisted;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    /** True replaces a scheduled task with the same tag; false leaves that one in place. */
    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }
}
