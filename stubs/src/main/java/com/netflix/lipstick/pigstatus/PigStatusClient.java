/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.pigstatus;

import com.netflix.lipstick.model.P2jPlanPackage;
import com.netflix.lipstick.model.P2jPlanStatus;
import com.netflix.lipstick.model.P2jSampleOutputList;

/**
 * Where a Lipstick client saves a run's plans, its status and the sample output of its jobs.
 */
public interface PigStatusClient {

    String savePlan(P2jPlanPackage plans);

    void saveStatus(String uuid, P2jPlanStatus status);

    void saveSampleOutput(String uuid, String jobId, P2jSampleOutputList sampleOutputList);
}
