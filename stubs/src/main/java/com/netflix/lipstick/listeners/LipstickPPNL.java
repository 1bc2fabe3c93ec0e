/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.listeners;

import com.netflix.lipstick.P2jPlanGenerator;
import com.netflix.lipstick.pigtolipstick.BasicP2LClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.pig.impl.PigContext;
import org.apache.pig.impl.plan.OperatorPlan;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.OutputStats;
import org.apache.pig.tools.pigstats.PigProgressNotificationListener;

/**
 * Hands a run's plans and Pig's notifications to its clients. An exception goes to each error
 * handler's matching method and is never thrown.
 */
public class LipstickPPNL implements PigProgressNotificationListener {

    protected List<BasicP2LClient> clients = new ArrayList<BasicP2LClient>();
    protected List<PPNLErrorHandler> errorHandlers = new ArrayList<PPNLErrorHandler>();
    protected PigContext context;

    private interface ClientCall {
        void call(BasicP2LClient client) throws Exception;
    }

    private interface ErrorCall {
        void call(PPNLErrorHandler handler, Exception e);
    }

    public void addErrorHandler(PPNLErrorHandler handler) {
        errorHandlers.add(handler);
    }

    public void setPigContext(PigContext context) {
        this.context = context;
    }

    /** Subclasses add their clients here; it runs when the plans are set. */
    protected void initClients() {
    }

    public void setPlanGenerators(P2jPlanGenerator unoptimized, P2jPlanGenerator optimized) {
        initClients();
        toClients(c -> c.setPlanGenerators(unoptimized, optimized, context), PPNLErrorHandler::handlePlanGeneratorsError);
    }

    private void toClients(ClientCall call, ErrorCall onError) {
        try {
            for (BasicP2LClient client : clients) {
                call.call(client);
            }
        } catch (Exception e) {
            for (PPNLErrorHandler handler : errorHandlers) {
                onError.call(handler, e);
            }
        }
    }

    @Override
    public void initialPlanNotification(String scriptId, OperatorPlan<?> plan) {
        toClients(c -> c.initialPlan(scriptId), PPNLErrorHandler::handleInitialPlanNotificationError);
    }

    @Override
    public void launchStartedNotification(String scriptId, int numJobsToLaunch) {
    }

    @Override
    public void jobsSubmittedNotification(String scriptId, int numJobsSubmitted) {
    }

    @Override
    public void jobStartedNotification(String scriptId, String assignedJobId) {
        toClients(c -> c.jobStarted(assignedJobId), PPNLErrorHandler::handleJobStartedNotificationError);
    }

    @Override
    public void jobFinishedNotification(String scriptId, JobStats jobStats) {
        toClients(c -> c.jobFinished(jobStats), PPNLErrorHandler::handleJobFinishedNotificationError);
    }

    @Override
    public void jobFailedNotification(String scriptId, JobStats jobStats) {
        toClients(c -> c.jobFailed(jobStats), PPNLErrorHandler::handleJobFailedNotificationError);
    }

    @Override
    public void outputCompletedNotification(String scriptId, OutputStats outputStats) {
    }

    @Override
    public void progressUpdatedNotification(String scriptId, int progress) {
        toClients(c -> c.updateProgress(progress), PPNLErrorHandler::handleProgressUpdatedNotificationError);
    }

    @Override
    public void launchCompletedNotification(String scriptId, int numJobsSucceeded) {
        toClients(c -> c.launchCompleted(numJobsSucceeded), PPNLErrorHandler::handleLaunchCompletedNotificationError);
    }
}
