package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' PeriodicTask: runs once per period (seconds), the first run
 * one period after scheduling.
 */
public class PeriodicTask extends Task {
    private final long period;
    private final long flex;

    private PeriodicTask(Builder b) {
        super(b.service, b.tag, b.updateCurrent, b.persisted, b.requiredNetwork, b.requiresCharging);
        this.period = b.period;
        this.flex = b.flex;
    }

    public long getPeriod() {
        return period;
    }

    public long getFlex() {
        return flex;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private boolean updateCurrent;
        private boolean persisted;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private boolean requiresCharging;
        private long period = -1;
        private long flex = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            this.period = seconds;
            return this;
        }

        public Builder setFlex(long seconds) {
            this.flex = seconds;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public PeriodicTask build() {
            if (period <= 0) throw new IllegalArgumentException("Must set a positive period");
            return new PeriodicTask(this);
        }
    }
}
