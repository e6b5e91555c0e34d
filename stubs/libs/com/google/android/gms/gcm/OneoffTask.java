/*
 * Runs exactly at the window start, while the library may run the task anywhere inside the window.
 */
package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' OneoffTask: runs once, at the start of its execution window
 * (seconds after scheduling).
 */
public class OneoffTask extends Task {
    private final long windowStart;

    private OneoffTask(Builder b) {
        super(b);
        this.windowStart = b.windowStart;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStart = windowStartSeconds;
            this.windowEnd = windowEndSeconds;
            return this;
        }

        public OneoffTask build() {
            if (windowStart < 0 || windowEnd < windowStart) {
                throw new IllegalArgumentException("Must set an execution window");
            }
            return new OneoffTask(this);
        }
    }
}
