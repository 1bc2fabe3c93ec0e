/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.pigtolipstick;

import com.netflix.lipstick.P2jPlanGenerator;
import com.netflix.lipstick.model.P2jPlanPackage;
import com.netflix.lipstick.model.P2jPlanStatus;
import com.netflix.lipstick.model.P2jSampleOutputList;
import com.netflix.lipstick.pigstatus.PigStatusClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.pig.data.Tuple;
import org.apache.pig.impl.PigContext;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.OutputStats;

/**
 * Turns a run's plans and notifications into the plan package, status and sample output that it
 * saves through its PigStatusClient.
 */
public class BasicP2LClient {

    private static final int SAMPLE_RECORDS = 10;

    protected final PigStatusClient psClient;
    protected final P2jPlanStatus status = new P2jPlanStatus();
    protected String planId;

    public BasicP2LClient(PigStatusClient psClient) {
        this.psClient = psClient;
    }

    public void setPlanGenerators(P2jPlanGenerator unoptimized, P2jPlanGenerator optimized, PigContext context) {
        planId = UUID.randomUUID().toString();
        String jobName = context == null ? null : context.getProperties().getProperty(PigContext.JOB_NAME);
        psClient.savePlan(new P2jPlanPackage(planId, jobName, unoptimized.getP2jPlan(), optimized.getP2jPlan()));
    }

    public void initialPlan(String scriptId) {
        status.setScriptId(scriptId);
    }

    public void jobStarted(String jobId) {
        status.getJobs().put(jobId, "running");
        psClient.saveStatus(planId, status);
    }

    public void jobFinished(JobStats jobStats) throws IOException {
        status.getJobs().put(jobStats.getJobId(), "finished");
        psClient.saveStatus(planId, status);

        P2jSampleOutputList samples = new P2jSampleOutputList();
        for (OutputStats output : jobStats.getOutputs()) {
            List<String> records = new ArrayList<String>();
            Iterator<Tuple> tuples = output.iterator();
            while (tuples.hasNext() && records.size() < SAMPLE_RECORDS) {
                records.add(tuples.next().toString());
            }
            samples.add(output.getAlias(), output.getLocation(), records);
        }
        psClient.saveSampleOutput(planId, jobStats.getJobId(), samples);
    }

    public void jobFailed(JobStats jobStats) {
        status.getJobs().put(jobStats.getJobId(), "failed");
        psClient.saveStatus(planId, status);
    }

    public void updateProgress(int progress) {
        status.setProgress(progress);
        psClient.saveStatus(planId, status);
    }

    public void launchCompleted(int numJobsSucceeded) {
        status.setStatus(status.getJobs().containsValue("failed") ? "failed" : "finished");
        psClient.saveStatus(planId, status);
    }
}
