/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.listeners;

/**
 * Receives what goes wrong in a LipstickPPNL notification, which the listener never throws.
 */
public interface PPNLErrorHandler {

    void handlePlanGeneratorsError(Exception e);

    void handleInitialPlanNotificationError(Exception e);

    void handleJobStartedNotificationError(Exception e);

    void handleJobFinishedNotificationError(Exception e);

    void handleJobFailedNotificationError(Exception e);

    void handleProgressUpdatedNotificationError(Exception e);

    void handleLaunchCompletedNotificationError(Exception e);
}
