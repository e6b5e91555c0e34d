/*
 * Stand-in for dinuscxj RecyclerRefreshLayout's refresh status interface: a refresh view that
 * implements it is told how far the list is pulled, when refreshing starts and when it is over.
 */
package com.dinuscxj.refresh;

/**
 * Optional interface of the view given to RecyclerRefreshLayout.setRefreshView.
 */
public interface IRefreshStatus {

    /** Back to idle: no pull, not refreshing. */
    void reset();

    /** Refreshing has started. */
    void refreshing();

    /**
     * The list is being pulled.
     *
     * @param pullDistance pixels pulled
     * @param pullProgress pullDistance over the distance that starts a refresh (1 or more on release
     *                     means refresh)
     */
    void pullProgress(float pullDistance, float pullProgress);
}
