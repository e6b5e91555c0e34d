package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GCM Task: what {@link GcmNetworkManager} runs, named by a
 * tag, run by a {@link GcmTaskService}. The stand-in host is always online and charging does not
 * matter, so those conditions are accepted and not kept.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;

    Task(Builder<?> b) {
        if (b.service == null) throw new IllegalArgumentException("Must provide a service");
        if (b.tag == null) throw new IllegalArgumentException("Must provide a tag");
        this.serviceName = b.service.getName();
        this.tag = b.tag;
        this.updateCurrent = b.updateCurrent;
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

    /** Settings shared by the task builders; B is the builder itself, so calls chain. */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private boolean updateCurrent;

        public B setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return (B) this;
        }

        public B setTag(String tag) {
            this.tag = tag;
            return (B) this;
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return (B) this;
        }

        /**
         * Ignored: the library keeps a persisted task across device reboots, but here tasks live
         * only in memory.
         */
        public B setPersisted(boolean persisted) {
            return (B) this;
        }

        /**
         * The library waits for the required network before running; here a run never waits.
         */
        public B setRequiredNetwork(int requiredNetwork) {
            return (B) this;
        }

        public B setRequiresCharging(boolean requiresCharging) {
            return (B) this;
        }
    }
}
