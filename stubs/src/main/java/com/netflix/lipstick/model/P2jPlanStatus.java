/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A run's status as saved by PigStatusClient.saveStatus: the script, the run's state and
 * progress, and each job's state by job id.
 */
public class P2jPlanStatus {

    private String scriptId;
    private String status = "running";
    private int progress;
    private final Map<String, String> jobs = new LinkedHashMap<String, String>();

    public String getScriptId() { return scriptId; }
    public void setScriptId(String scriptId) { this.scriptId = scriptId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public Map<String, String> getJobs() { return jobs; }
}
