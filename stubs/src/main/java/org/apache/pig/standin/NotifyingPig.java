/*
 * Stand-in for the Pig build that Hawk was written against, which sent notifications that stock
 * Apache Pig never sends and which no registry serves. This program runs a Pig script (or an
 * embedded Jython script) in local mode on stock Pig with the listener of
 * HawkMain.makeListner(), and sends each of those notifications where that build sent it.
 */
package org.apache.pig.standin;

import com.jalsabex.hawk.HawkMain;
import com.jalsabex.hawk.progress.HawkProgressNotificationListenerSuperInterface;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;

import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.DataBag;
import org.apache.pig.impl.PigContext;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.plan.OperatorPlan;
import org.apache.pig.impl.util.PropertiesUtil;
import org.apache.pig.newplan.Operator;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.scripting.ScriptEngine;
import org.apache.pig.tools.grunt.GruntParser;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.OutputStats;
import org.apache.pig.tools.pigstats.PigProgressNotificationListener;
import org.apache.pig.tools.pigstats.PigStats;
import org.apache.pig.tools.pigstats.PigStatsUtil;
import org.apache.pig.tools.pigstats.ScriptState;
import org.apache.pig.tools.pigstats.mapreduce.MRJobStats;

public class NotifyingPig {

    /** Usage: NotifyingPig script.pig|script.py; exits with 0 when the run succeeded, else 2. */
    public static void main(String[] args) throws Exception {
        System.exit(run(args[0], HawkMain.makeListner()).isSuccessful() ? 0 : 2);
    }

    public static PigStats run(String script, HawkProgressNotificationListenerSuperInterface listener) throws IOException {
        PigContext context = new PigContext(ExecType.LOCAL, PropertiesUtil.loadDefaultProperties());
        // log4j as Pig's Main sets it up: the log4jconf file (-Dlog4jconf=...), else INFO to the console
        String log4jconf = context.getProperties().getProperty("log4jconf");
        if (log4jconf != null) {
            PropertyConfigurator.configure(log4jconf);
        } else {
            Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%d [%t] %-5p %c - %m%n")));
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        ScriptState state = ScriptState.start(context.getExecutionEngine().instantiateScriptState());
        state.setPigContext(context);
        state.setFileName(script);
        Forwarder forwarder = new Forwarder(listener);
        state.registerListener(forwarder);

        if (script.endsWith(".py")) {
            boolean success = false;
            context.connect();
            try {
                PigStatsUtil.setStatsMap(ScriptEngine.getInstance("jython").run(context, script));
                success = PigStats.get().isSuccessful();
            } finally {
                listener.embeddedScriptCompletedNotification(state.getId(), success);
            }
        } else {
            NotifyingServer server = new NotifyingServer(context, forwarder);
            listener.pigServerStartupNotification(server);
            GruntParser parser = new GruntParser(new FileReader(script), server);
            parser.setInteractive(false);
            try {
                parser.parseStopOnError();
            } catch (org.apache.pig.tools.pigscript.parser.ParseException e) {
                throw new IOException(e);
            }
        }
        return PigStats.get();
    }

    /** Tells the listener when a plan starts compiling, and around ILLUSTRATE's phases. */
    static class NotifyingServer extends PigServer {

        private final Forwarder forwarder;

        NotifyingServer(PigContext context, Forwarder forwarder) throws ExecException {
            super(context);
            this.forwarder = forwarder;
        }

        /** Stock Pig optimizes the plan in place inside this call, before initialPlanNotification. */
        @Override
        protected PigStats launchPlan(LogicalPlan plan, String jobName) throws ExecException, FrontendException {
            forwarder.compiling = plan;
            forwarder.listener.planCompileStartNotification(plan);
            return super.launchPlan(plan, jobName);
        }

        /**
         * Stock Pig builds the plan, reads the data, prunes it and finalizes the results inside
         * getExamples, so the first two phases are told before it and the last two after it.
         */
        @Override
        public Map<Operator, DataBag> getExamples(String alias) throws IOException {
            String scriptId = ScriptState.get().getId();
            forwarder.listener.illustrateBuildingPlanNotification(scriptId);
            forwarder.listener.illustrateReadDataNotification(scriptId);
            Map<Operator, DataBag> examples = super.getExamples(alias);
            forwarder.listener.illustratePruneDataNotification(scriptId);
            forwarder.listener.illustrateFinalizeResultsNotification(scriptId);
            return examples;
        }
    }

    /** Passes stock Pig's notifications on, adding the ones its build sent alongside them. */
    static class Forwarder implements PigProgressNotificationListener {

        final HawkProgressNotificationListenerSuperInterface listener;
        LogicalPlan compiling;

        Forwarder(HawkProgressNotificationListenerSuperInterface listener) {
            this.listener = listener;
        }

        @Override
        public void initialPlanNotification(String scriptId, OperatorPlan<?> plan) {
            if (compiling != null) {
                listener.planCompileCompleteNotification(compiling);
            }
            listener.initialPlanNotification(scriptId, plan);
        }

        @Override
        public void launchStartedNotification(String scriptId, int numJobsToLaunch) {
            listener.launchStartedNotification(scriptId, numJobsToLaunch);
        }

        @Override
        public void jobsSubmittedNotification(String scriptId, int numJobsSubmitted) {
            listener.jobsSubmittedNotification(scriptId, numJobsSubmitted);
        }

        @Override
        public void jobStartedNotification(String scriptId, String assignedJobId) {
            listener.jobStartedNotification(scriptId, assignedJobId);
        }

        @Override
        public void jobFinishedNotification(String scriptId, JobStats jobStats) {
            if (jobStats instanceof MRJobStats) {
                listener.jobProgressNotifiation(scriptId, finishedJob((MRJobStats) jobStats));
            }
            listener.jobFinishedNotification(scriptId, jobStats);
        }

        @Override
        public void jobFailedNotification(String scriptId, JobStats jobStats) {
            listener.jobFailedNotification(scriptId, jobStats);
        }

        @Override
        public void outputCompletedNotification(String scriptId, OutputStats outputStats) {
            listener.outputCompletedNotification(scriptId, outputStats);
        }

        @Override
        public void progressUpdatedNotification(String scriptId, int progress) {
            listener.progressUpdatedNotification(scriptId, progress);
        }

        /** Pig has finished this launch's stats when it sends this. */
        @Override
        public void launchCompletedNotification(String scriptId, int numJobsSucceeded) {
            listener.launchCompletedNotification(scriptId, numJobsSucceeded, PigStats.get());
        }
    }

    /**
     * Local mode's JobClient can't look a job up, so a finished job is shown to the listener
     * through its stats: its id, full progress and its counters.
     */
    static RunningJob finishedJob(MRJobStats stats) {
        // Unlike a RunningJob from Hadoop's JobClient, this proxy answers only getID, mapProgress,
        // reduceProgress and getCounters, and any other method throws
        // UnsupportedOperationException. Its progress is fixed rather than read from the job: map
        // is always 1.0, and reduce is 1.0 only when the job had reduces, else 0.0.
        return (RunningJob) Proxy.newProxyInstance(RunningJob.class.getClassLoader(), new Class<?>[] {RunningJob.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getID":
                            return JobID.forName(stats.getJobId());
                        case "mapProgress":
                            return 1.0f;
                        case "reduceProgress":
                            return stats.getNumberReduces() > 0 ? 1.0f : 0.0f;
                        case "getCounters":
                            return stats.getHadoopCounters();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
