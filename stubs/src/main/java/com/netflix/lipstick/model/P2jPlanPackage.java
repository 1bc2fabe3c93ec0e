/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.model;

import java.util.Map;

/**
 * A run's plans before and after Pig optimized them, as saved by PigStatusClient.savePlan.
 */
public class P2jPlanPackage {

    private final String uuid;
    private final String jobName;
    private final Map<String, Map<String, Object>> unoptimized;
    private final Map<String, Map<String, Object>> optimized;

    public P2jPlanPackage(String uuid, String jobName, Map<String, Map<String, Object>> unoptimized,
            Map<String, Map<String, Object>> optimized) {
        this.uuid = uuid;
        this.jobName = jobName;
        this.unoptimized = unoptimized;
        this.optimized = optimized;
    }

    public String getUuid() { return uuid; }
    public String getJobName() { return jobName; }
    public Map<String, Map<String, Object>> getUnoptimized() { return unoptimized; }
    public Map<String, Map<String, Object>> getOptimized() { return optimized; }
}
