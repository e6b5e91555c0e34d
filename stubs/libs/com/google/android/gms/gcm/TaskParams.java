/*
 * Only the tag; the library's TaskParams also carries the task's extras.
 */
package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' TaskParams: names the task being run.
 */
public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
