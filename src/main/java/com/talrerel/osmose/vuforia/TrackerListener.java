package com.talrerel.osmose.vuforia;

/**
 * Interface to be implemented by the app's tracker classes that should
 * receive tracker-specific events from {@link com.talrerel.osmose.vuforia.VuforiaTracker}.
 * Defines
 * the contract to be fulfilled by the respective tracker implementations.
 */
public interface TrackerListener {

    /**
     * Tells the listener to initialize its trackers.
     *
     * @return boolean - indicating whether trackers were initialized or not.
     */
    boolean initTrackers();

    /**
     * Tells the listener to load its tracker data.
     *
     * @return boolean - indicating whether tracker data was loaded or not
     */
    boolean loadTrackerData();

    /**
     * Tells the listener to start tracking.
     *
     * @return boolean - indicating whether tracking could be started or not
     */
    boolean startTracking();

    /**
     * Tells the listener to stop tracking.
     *
     * @return boolean - indicating whether tracking was stopped or not
     */
    boolean stopTracking();

    /**
     * Tells the listener to resume tracking.
     *
     * @return boolean - indicating whether tracking was resumed or not
     */
    boolean resumeTracking();

    /**
     * @return boolean - indicating whether tracking currently active or not
     */
    boolean isTrackingActive();

    /**
     * Callback called when tracker has been fully loaded.
     *
     * @param trackingException A {@link com.talrerel.osmose.vuforia.TrackingException} if the initialisation was not successfull ; null otherwise.
     */
    void onTrackerLoaded(TrackingException trackingException);
}
