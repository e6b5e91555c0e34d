package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' PeriodicTask: runs once per period (seconds), the first run
 * one period after scheduling. The flex is accepted and not kept.
 */
public class PeriodicTask extends Task {
    private final long period;

    private PeriodicTask(Builder b) {
        super(b);
        this.period = b.period;
    }

    public long getPeriod() {
        return period;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long period = -1;

        public Builder setPeriod(long seconds) {
            this.period = seconds;
            return this;
        }

        /**
         * In the library, runs may fall within this flex before each period's end.
         */
        public Builder setFlex(long seconds) {
            return this;
        }

        public PeriodicTask build() {
            if (period <= 0) throw new IllegalArgumentException("Must set a positive period");
            return new PeriodicTask(this);
        }
    }
}
