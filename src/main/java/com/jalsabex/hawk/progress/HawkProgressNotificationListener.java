package com.jalsabex.hawk.progress;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jalsabex.hawk.HawkScriptError;
import com.jalsabex.hawk.messaging.PropertyPublisher;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TIPStatus;
import org.apache.hadoop.mapred.TaskCompletionEvent;
import org.apache.hadoop.mapred.TaskReport;
import org.apache.log4j.PropertyConfigurator;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.impl.plan.OperatorPlan;
import org.apache.pig.impl.PigContext;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.OutputStats;
import org.apache.pig.tools.pigstats.PigStats;
import org.apache.pig.tools.pigstats.mapreduce.MRJobStats;

/**
 * Implementation of {@link HawkProgressNotificationListenerSuperInterface} that sends notifications to Hawk
 * via an {@link IHawkProgressEventHandler} implementation
 *
 */
public class HawkProgressNotificationListener implements HawkProgressNotificationListenerSuperInterface {
    private static final Log LOG = LogFactory.getLog(HawkProgressNotificationListener.class);

    // Regex to match characters in keys that must be escaped before sending to the Hawk server
    private static final Pattern REPLACED_KEY_CHARS = Pattern.compile("\\p{Space}" + "|" +
            "\\." + "|" +
            "\\$");

    private static final String FEATURE_FLAG_PUBLISH_PROPERTIES = "publish_properties";

    protected IHawkProgressEventHandler handler;
    protected Map<String, List<Integer>> lastJobProgress;
    protected Map<String, Integer> numJobsForScript;
    protected PropertyPublisher propPublisher;
    protected PigContext pigContext;

    /**
     * Creates a new HawkProgressNotificationListener using the provided progress handler implementation
     * and property publisher
     *
     * @param handler a {@link IHawkProgressEventHandler} used to send notifications to Hawk
     * @param propPublisher a {@link PropertyPublisher} used to send diagnostic information
     */
    public HawkProgressNotificationListener(IHawkProgressEventHandler handler, PropertyPublisher propPublisher) {
        this.handler = handler;
        this.lastJobProgress = Maps.newHashMap();
        this.numJobsForScript = Maps.newHashMap();
        this.propPublisher = propPublisher;
    }

    /**
     * Creates a new HawkProgressNotificationListener using the provided progress handler implementation
     * and default properties publisher if the publish_properties system property is set
     *
     * @param handler a {@link IHawkProgressEventHandler} used to send notifications to Hawk
     */
    public HawkProgressNotificationListener(IHawkProgressEventHandler handler) {
        // The publisher exists only when the publish_properties system property is set. Otherwise
        // it is null.
        this(handler, (shouldPublishProperties() ? new PropertyPublisher(handler) : null));
    }

    /**
     * Creates a new HawkProgressNotificationListener using an {@link HawkProgressEventHandler} implementation
     */
    public HawkProgressNotificationListener() {
        this(new HawkProgressEventHandler());
    }

    /**
     * Only the presence of the property matters. Any value, even an empty one, turns the feature
     * on.
     */
    protected static Boolean shouldPublishProperties() {
        return (System.getProperty(FEATURE_FLAG_PUBLISH_PROPERTIES) != null);
    }

    /**
     * Notifies the Hawk server that jobs have started launching to Hadoop
     *
     * @param scriptId a String that identifies the script whose progress has changed
     * @param numJobsToLaunch an Integer representing the number of jobs to be launched.
     */
    @Override
    public void launchStartedNotification(String scriptId, int numJobsToLaunch) {
        // Records the expected job count per script id. A repeated launch for the same script
        // overwrites the earlier count.
        numJobsForScript.put(scriptId, numJobsToLaunch);
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("num_jobs", new Integer(numJobsToLaunch));
        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_LAUNCH_STARTED,
                scriptId,
                parameters,
                null,
                null);
    }

    @Override
    public void jobsSubmittedNotification(String scriptId, int numJobsSubmitted) {
    }

    @Override
    public void jobStartedNotification(String scriptId, String assignedJobId) {
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("job_id", assignedJobId);
        JobClient jobClient = PigStats.get().getJobClient();
        try {
            // If fetching the reduce reports fails, num_maps is already set and num_reduces is
            // missing. The job_started event is still sent either way.
            int numMaps = jobClient.getMapTaskReports(assignedJobId).length;
            parameters.put("num_maps", numMaps);
            int numReducers = jobClient.getReduceTaskReports(assignedJobId).length;
            parameters.put("num_reduces", numReducers);
        } catch (IOException e) {
            LOG.error("Error getting map/reduce reports", e);
        }

        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_JOB_STARTED, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that progress has been made for a single job
     *
     * @param scriptId a String that identifies the script whose progress has changed
     * @param job a {@link RunningJob} object representing the job whose status has changed.  The
     * {@link RunningJob} object will be queried to retrieve the current job status.
     */
    @Override
    public void jobProgressNotifiation(String scriptId, RunningJob job) {
        // Only in a local, non-illustrate run is the log4j configuration reloaded from the file in
        // the log4jconf property before each report.
        if (isLocalRun()) {
            resetLog4J();
        }
        try {
            // first get the current progress information
            String jobId = job.getID().toString();
            // Progress values are rounded to whole percentages before the comparison. Changes
            // smaller than half a percent therefore do not trigger an update.
            Integer mapProgress = toPercentage(job.mapProgress());
            Integer reduceProgress = toPercentage(job.reduceProgress());
            // The failure counts are part of the change check. A new failed attempt causes an
            // update even when the percentages have not moved.
            Integer numFailedTaskAttempts = numberFailedTaskAttempts(jobId);
            Integer numFailedTasks = numberFailedTasks(jobId);

            // Check to see if anything has changed.
            Boolean hasProgressChanged;
            // The check and the store run under one lock on lastJobProgress. This keeps two
            // concurrent notifications for the same job from both seeing a change and both sending
            // the same update. Only this map is guarded.
            synchronized(lastJobProgress) {
                hasProgressChanged = hasJobProgressChanged(scriptId, jobId, mapProgress, reduceProgress,
                        numFailedTasks, numFailedTaskAttempts);
                if(hasProgressChanged) {
                    setLastJobProgress(scriptId, jobId, mapProgress, reduceProgress, numFailedTasks,
                            numFailedTaskAttempts);
                }
            }
            // The event is sent outside the lock, so a slow handler does not block other progress
            // checks.
            if(hasProgressChanged) {
                LOG.info(String.format("Sending update for job %s as progress change was detected", jobId));
                // this is a change!  let's send progress along.
                Map<String, Object> parameters = Maps.newHashMap();
                parameters.put("job_id", jobId);
                parameters.put("map_progress", mapProgress);
                parameters.put("reduce_progress", reduceProgress);

                Map<String, Object> counters = getHadoopCountersParameters(job.getCounters());

                // add failed tasks and non-Map/Reduce task information
                parameters.putAll(getFailedTaskParameters(jobId));
                parameters.putAll(getNonMapReduceTaskIds(jobId));
                handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_JOB_PROGRESS,
                        scriptId,
                        parameters,
                        counters,
                        null);
            }
        } catch (IOException e) {
            LOG.warn("Unable to get job progress", e);
        }
    }

    private boolean isLocalRun() {
        // The illustrator also runs with a context, and is excluded here even when it runs
        // locally.
        return pigContext != null &&
                !pigContext.inIllustrator &&
                pigContext.getExecType().equals(ExecType.LOCAL);
    }

    /**
     * Notifies the Hawk server that a single job has completed successfully
     *
     * @param scriptId a String that identifies the script whose progress has changed
     * @param jobStats a {@link JobStats} object representing the job which completed successfully
     */
    @Override
    public void jobFinishedNotification(String scriptId, JobStats jobStats) {
        if (isLocalRun()) {
            resetLog4J();
        }
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("job_id", jobStats.getJobId());
        parameters.put("aliases", jobStats.getAlias());
        parameters.put("features", jobStats.getFeature());
        // A successful job is reported as fully complete, regardless of the last progress actually
        // observed.
        parameters.put("map_progress", new Integer(100));
        parameters.put("reduce_progress", new Integer(100));
        Map<String, Object> counters = null;
        List<Map<String, Object>> outputs = null;

        // Task counts, timings, counters, outputs and task ids are available only from MR stats.
        // Other stats types send just the basic fields, with null counters and outputs.
        if (jobStats instanceof MRJobStats) {
            MRJobStats mrJobStats = (MRJobStats)jobStats;
            parameters.put("num_maps", mrJobStats.getNumberMaps());
            parameters.put("num_reduces", mrJobStats.getNumberReduces());
            parameters.put("min_map_time", mrJobStats.getMinMapTime());
            parameters.put("max_map_time", mrJobStats.getMaxMapTime());
            parameters.put("avg_map_time", mrJobStats.getAvgMapTime());
            parameters.put("min_reduce_time", mrJobStats.getMinReduceTime());
            parameters.put("max_reduce_time", mrJobStats.getMaxReduceTime());
            parameters.put("avg_reduce_time", mrJobStats.getAvgREduceTime());
            counters = getHadoopCountersParameters(mrJobStats.getHadoopCounters());
            outputs = getOutputParameters(jobStats.getOutputs());
            String jobId = jobStats.getJobId();
            // add failed tasks and non-Map/Reduce task information
            parameters.putAll(getFailedTaskParameters(jobId));
            parameters.putAll(getNonMapReduceTaskIds(jobId));
        }

        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_JOB_SUCCESS, scriptId, parameters, counters, outputs);
    }

    /**
     * Notifies the Hawk server that a single job has failed running
     *
     * @param jobStats a {@link JobStats} object representing the job which failed
     * @param scriptId a String that identifies the script whose progress has changed
     */
    @Override
    public void jobFailedNotification(String scriptId, JobStats jobStats) {
        if (isLocalRun()) {
            resetLog4J();
        }
        LOG.info("Job Failed");
        Map<String, Object> parameters = Maps.newHashMap();
        HawkScriptError error = this.getError(jobStats);
        // The error fields go in first, so the job_id, aliases and features put afterwards replace
        // any error fields with the same keys.
        parameters.putAll(error.toMap());
        parameters.put("job_id", jobStats.getJobId());
        parameters.put("aliases", jobStats.getAlias());
        parameters.put("features", jobStats.getFeature());
        Map<String, Object> counters = null;
        List<Map<String, Object>> outputs = null;

        // As with success, the extra details are sent only for MR stats.
        if (jobStats instanceof MRJobStats) {
            MRJobStats mrJobStats = (MRJobStats)jobStats;
            parameters.put("num_maps", mrJobStats.getNumberMaps());
            parameters.put("num_reduces", mrJobStats.getNumberReduces());
            counters = getHadoopCountersParameters(mrJobStats.getHadoopCounters());
            outputs = getOutputParameters(mrJobStats.getOutputs());
            String jobId = jobStats.getJobId();
            // add failed tasks and non-Map/Reduce task information
            parameters.putAll(getFailedTaskParameters(jobId));
            parameters.putAll(getNonMapReduceTaskIds(jobId));
        }

        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_JOB_FAILURE, scriptId, parameters, counters, outputs);
    }

    /**
     * Finds the task ids of non-Map/Reduce tasks of a job (e.g. setup and clean up tasks).  Counters will not
     * be available for these tasks from Hadoop.
     * @param jobId the job id
     * @return a map of parameters with String "set_up_task_ids" and "clean_up_task_ids" mapping to List of String
     * objects representing all of the set up and clean up tasks of the job
     */
    public Map<String, Object> getNonMapReduceTaskIds(String jobId) {
        JobID jobID = JobID.forName(jobId);
        Map<String, Object> parameters = Maps.newHashMap();
        List<String> cleanUpTaskIds = Lists.newArrayList();
        List<String> setupTaskIds = Lists.newArrayList();
        JobClient jobClient = PigStats.get().getJobClient();
        // On an exception the map may be partial: clean_up_task_ids can be present without
        // set_up_task_ids, or both can be missing. No exception reaches the caller.
        try {
            TaskReport[] cleanUpTasks = jobClient.getCleanupTaskReports(jobID);
            for (int i = 0; i< cleanUpTasks.length; i++) {
                cleanUpTaskIds.add(cleanUpTasks[i].getTaskID().toString());
            }
            parameters.put("clean_up_task_ids", cleanUpTaskIds);

            TaskReport[] setupTasks = jobClient.getSetupTaskReports(jobID);
            for (int i = 0; i< setupTasks.length; i++) {
                setupTaskIds.add(setupTasks[i].getTaskID().toString());
            }
            parameters.put("set_up_task_ids", setupTaskIds);
        } catch (Exception e) {
            LOG.error("Failed to get non-map/reduce task ids", e);
        }
        return parameters;
    }

    /**
     * Gets the total number of failed task attempts (marked as FAILED or TIPFAILED) for a job.
     * @param jobId the job id to look up the failed task attempt count for
     * @return an Integer giving the number of failed task attempts
     */
    public Integer numberFailedTaskAttempts(String jobId) {
        JobClient jobClient = PigStats.get().getJobClient();
        try {
            // Any error, including a failed lookup, yields 0. A transient error can therefore make
            // the count drop and register as a progress change.
            List<String> failedTaskAttempts = failedTaskAttemptsForJob(jobClient.getJob(jobId));
            return failedTaskAttempts.size();
        } catch (Exception e) {
            LOG.error("Error finding number of failed task attempts", e);
            return 0;
        }
    }

    /**
     * Gets the number of failed map tasks for a job.  A task is considered to have failed if it has been
     * marked as having failed, or has had as many failed task attempts as will trigger job failure.
     * @param jobId the job id to look up the failed task count for
     * @return an Integer giving the number of failed map tasks
     */
    public Integer numberFailedTasks(String jobId) {
        JobClient jobClient = PigStats.get().getJobClient();
        try {
            List<String> failedTaskAttempts = failedTaskAttemptsForJob(jobClient.getJob(jobId));
            // Only map tasks are counted here. Reduce-task failures are not included in this
            // number.
            List<String> failedTasks = failedMapTasksForJob(JobID.forName(jobId), failedTaskAttempts);
            return failedTasks.size();
        } catch (Exception e) {
            LOG.error("Error finding number of failed tasks", e);
            return 0;
        }
    }

    /**
     * Get failed task information for a job.  This includes information about failed tasks, and failed task attempts
     *
     * @param jobId the id of the job to get information about
     * @return a map of parameters with "failed_task_ids" mapping to a List<String> with the failed task ids and
     * "failed_task_attempt_ids" mapping to a List<String> giving the failed task attempt ids
     */
    public Map<String, Object> getFailedTaskParameters(String jobId) {
        Map<String, Object> parameters = Maps.newHashMap();
        // Find failed task attempts
        JobClient jobClient = PigStats.get().getJobClient();
        // On any failure the returned map is empty and the error is only logged, so callers that
        // merge it just add no failure keys.
        try {
            List<String> failedTaskAttempts = failedTaskAttemptsForJob(jobClient.getJob(jobId));
            // Now find all the failed tasks
            List<String> failedTasks = failedMapTasksForJob(JobID.forName(jobId), failedTaskAttempts);
            // The map-task list is a new mutable list from findFailedTasks or Lists.newArrayList,
            // so the reduce failures can be appended to it in place.
            failedTasks.addAll(failedReduceTasksForJob(JobID.forName(jobId), failedTaskAttempts));

            parameters.put("failed_task_attempt_ids", failedTaskAttempts);
            parameters.put("failed_task_ids", failedTasks);
        } catch (Exception e) {
            LOG.error("Failed to get task and task attempt failure events for job", e);

        }
        return parameters;
    }

    /**
     * Gets a list of the task attempt ids for all task attempts in this job marked as FAILED or TIPFAILED
     * @param rj hadoop job to get failure events for
     * @return a list of the failed task attempt ids
     * @throws IOException
     */
    public List<String> failedTaskAttemptsForJob(RunningJob rj) throws IOException {
        List<String> failedTaskAttempts = Lists.newArrayList();
        // A job the client no longer knows about yields an empty list rather than an error.
        if (null == rj) {
            return failedTaskAttempts;
        }
        // Reads the completion events starting at index 0 on every call, so each call rescans the
        // job's full event list.
        TaskCompletionEvent[] tce = rj.getTaskCompletionEvents(0);
        for (int i = 0; i< tce.length; i++) {
            TaskCompletionEvent.Status status = tce[i].getTaskStatus();
            if (TaskCompletionEvent.Status.FAILED == status || TaskCompletionEvent.Status.TIPFAILED == status) {
                failedTaskAttempts.add(tce[i].getTaskAttemptId().toString());
            }
        }
        return failedTaskAttempts;
    }

    /**
     * Gets the MapReduce JobConf for a given job id
     * @param jobID the job id to get the configuration for
     * @return JobConf for the job id, or null if couldn't be found
     * @throws IOException
     */
    public JobConf getJobConf(JobID jobID) throws IOException {
        JobClient jobClient = PigStats.get().getJobClient();
        // Returns null when the client cannot find the job. The failed-task finders then return an
        // empty list.
        RunningJob rj = jobClient.getJob(jobID);
        if (null == rj) {
            return null;
        }
        String jobFile = rj.getJobFile();
        // Builds the configuration from the job file path that the running job reports.
        JobConf conf = new JobConf(jobFile);
        return conf;
    }

    /**
     * Gets the JobClient in the Pig Stats.
     *
     * @return the JobClient
     */
    public JobClient getJobClient() {
        return PigStats.get().getJobClient();
    }

    /**
     * Finds all failed map tasks for a job, based on the failed task attempts of the job
     * @param jobID the id of the job to check the map tasks for
     * @param failedTaskAttempts a List<String> of failed task attempts for the job
     * @return a List<String> of failed task ids (for map tasks only)
     * @throws IOException
     */
    public List<String> failedMapTasksForJob(JobID jobID, List<String> failedTaskAttempts) throws IOException {
        TaskReport[] reports = getJobClient().getMapTaskReports(jobID);
        // The task reports are fetched before the configuration is looked up. A missing
        // configuration still returns an empty list rather than an unfiltered one.
        JobConf conf = getJobConf(jobID);
        if (null == conf) {
            return Lists.newArrayList();
        }
        // The map attempt limit is the failure threshold used for killed map tasks.
        int maxFailures = conf.getMaxMapAttempts();
        return findFailedTasks(reports, failedTaskAttempts, maxFailures);
    }

    /**
     * Finds all failed reduce tasks for a job, based on the failed task attempts of the job
     * @param jobID the id of the job to check the reduce tasks for
     * @param failedTaskAttempts a List<String> of failed task attempts for the job
     * @return a List<String> of failed task ids (for reduce tasks only)
     * @throws IOException
     */
    public List<String> failedReduceTasksForJob(JobID jobID, List<String> failedTaskAttempts) throws IOException  {
        TaskReport[] reports = getJobClient().getReduceTaskReports(jobID);
        JobConf conf = getJobConf(jobID);
        if (null == conf) {
            return Lists.newArrayList();
        }
        // The reduce attempt limit is the failure threshold used for killed reduce tasks.
        int maxFailures = conf.getMaxReduceAttempts();
        return findFailedTasks(reports, failedTaskAttempts, maxFailures);
    }

    /**
     * Finds failed tasks given a list of task reports, failed task attempts, and the maximum number of failed
     * attempts to mark a task as failed
     * @param taskReports the Hadoop task reports for a job, from a JobClient
     * @param failedTaskAttempts the attempts that failed for this job
     * @param maxFailedAttempts the number of failed attempts at which a killed task is considered failed
     * @return a List<String> of the failed task ids
     */
    public static List<String> findFailedTasks(TaskReport[] taskReports,
            List<String> failedTaskAttempts,
            int maxFailedAttempts) {
        List<String> failedTasks = Lists.newArrayList();
        // Groups the failed attempts by the task id derived from each attempt id. This lets each
        // task report below look up its own failures.
        Map<String, List<String>> failedAttemptsByTask = mapFailedAttemptsToTasks(failedTaskAttempts);

        LOG.debug(String.format("Checking %s task reports for failures", taskReports.length));
        for(int i = 0; i < taskReports.length; i++) {
            TaskReport rpt = taskReports[i];
            LOG.debug(String.format("Checking if task %s has failed...", rpt.getTaskId()));
            // A task reported as FAILED always counts. A KILLED task counts only when its failed
            // attempts reach maxFailedAttempts. For example, with a maximum of 4, a killed task
            // with 4 failed attempts is included and one with 3 is not. Any other status is never
            // included.
            if (TIPStatus.FAILED == rpt.getCurrentStatus()) {
                LOG.debug(String.format("Task %s reported itself as having failed", rpt.getTaskId()));
                failedTasks.add(rpt.getTaskId());
            } else if (TIPStatus.KILLED == rpt.getCurrentStatus()) {
                     // A killed task with no failed attempts has no entry in the map, so it is
                     // treated as not failed.
                     if (failedAttemptsByTask.containsKey(rpt.getTaskId())
                                 && maxFailedAttempts <= failedAttemptsByTask.get(rpt.getTaskId()).size()) {
                         // Task was killed but appears to be because too many failed task attempts.  Consider it failed
                         LOG.debug(String.format("Marking task %s as failed due to too many failed attempts",
                                 rpt.getTaskId()));
                         failedTasks.add(rpt.getTaskId());
                     } else {
                         LOG.debug(String.format("Task %s was killed, but does not appear to be for faily reasons",
                                 rpt.getTaskId()));
                     }
                } else {
                     LOG.debug(String.format("Task %s does not appear to have failed", rpt.getTaskId()));
                }
        }
        LOG.debug(String.format("Completed checking %s task reports for failures", taskReports.length));
        return failedTasks;
    }

    /**
     * Maps out the task attempts to the tasks they are a part of
     * @param failedTaskAttempts a List<String> of task attempt ids to map to tasks
     * @return a Map<String, List<String>> with each key being a Hadoop task id mapping to a List<String>
     * of failed task attempts that are a part of that task
     */
    public static Map<String, List<String>> mapFailedAttemptsToTasks(List<String> failedTaskAttempts) {
        // Keeps the attempt order from the input list within each task's list. Duplicate attempt
        // ids are kept as separate entries and so count twice.
        Map<String, List<String>> failedAttemptsByTask = Maps.newHashMap();
        for (String failedAttemptId : failedTaskAttempts) {
            String taskId = attemptIdtoTaskId(failedAttemptId);
            if (!failedAttemptsByTask.containsKey(taskId)) {
                failedAttemptsByTask.put(taskId, new ArrayList<String>());
            }
            failedAttemptsByTask.get(taskId).add(failedAttemptId);
        }
        return failedAttemptsByTask;

    }

    /**
     * Given a Hadoop reduce/map task attempt id, returns the ID for the task that the attempt is a part of
     * @param attemptId the String id for the attempt
     * @return the String id of the task
     */
    public static String attemptIdtoTaskId(String attemptId) {
        // Task attempts come from task ids: swap the "attempt_" prefix for "task_" and strip the attempt number suffix
        return "task_" + attemptId.substring(0,  attemptId.length() - 2).substring("attempt_".length());
    }

    /**
     * Does nothing; completed outputs are not reported to the Hawk server
     *
     * @param scriptId a String that identifies the script whose progress has changed
     * @param outputStats a {@link OutputStats} object representing the execution of one of the job's outputs
     */
    @Override
    public void outputCompletedNotification(String scriptId, OutputStats outputStats) {
        // Do we want to record that as part of the script overall?
    }

    @Override
    public void progressUpdatedNotification(String scriptId, int progress) {
    }

    /**
     * Notifies the Hawk server that a script has completed launching, indicating the number of jobs that
     * were launched successfully.
     *
     * @param scriptId a String that identifies the script that has completed
     * @param numJobsSucceeded an Integer representing the number of jobs launched successfully.  Note that if
     * this number is less than the number of jobs to launch, the script run may have failed to complete after
     * not all jobs succeeded.  Note also that if this number is greater than the number of jobs supposed to
     * launch, it represents a bug in pig.
     */
    @Override
    public void launchCompletedNotification(String scriptId, int numJobsSucceeded,
            PigStats stats) {
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("num_jobs_succeeded", numJobsSucceeded);

        // With null stats, as from the two-argument overload, or embedded stats that hold no runs,
        // only num_jobs_succeeded is sent. The success check below uses the outer stats, while
        // every reported field comes from the innermost one.
        PigStats innermostStats = stats != null ? getInnermostPigStats(stats) : null;
        if (innermostStats != null) {
            parameters.put("is_success", innermostStats.isSuccessful());
            parameters.put("num_jobs", innermostStats.getNumberJobs());
            parameters.put("duration", innermostStats.getDuration());
            parameters.put("return_code", innermostStats.getReturnCode());

            // Error details and error_code are added only for unsuccessful runs. A successful run
            // sends none of these keys.
            if (!stats.isSuccessful()) {
                LOG.info("Run was not succesful");

                HawkScriptError error = getError(innermostStats);
                parameters.putAll(error.toMap());


                // This is the value returned by PigStats#getErrorCode()
                parameters.put("error_code", innermostStats.getErrorCode());
            }
        }

        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_LAUNCH_COMPLETED, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that a script has completed launching, indicating the number of jobs that
     * were launched successfully.
     *
     * @param scriptId a String that identifies the script that has completed
     * @param numJobsSucceeded an Integer representing the number of jobs launched successfully.  Note that if
     * this number is less than the number of jobs to launch, the script run may have failed to complete after
     * not all jobs succeeded.  Note also that if this number is greater than the number of jobs supposed to
     * launch, it represents a bug in pig.
     */
    @Override
    public void launchCompletedNotification(String scriptId, int numJobsSucceeded) {
        this.launchCompletedNotification(scriptId, numJobsSucceeded, null);
    }

    /**
     * Notifies the Hawk server that an illustrate has started building the logical plan
     *
     * @param scriptId a String that identifies the script that has completed
     */
    @Override
    public void illustrateBuildingPlanNotification(String scriptId) {
        Map<String, Object> parameters = Maps.newHashMap();
        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_ILLUSTRATE_BUILD_PLAN, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that an illustrate has started reading data
     *
     * @param scriptId a String that identifies the script that has completed
     */
    @Override
    public void illustrateReadDataNotification(String scriptId) {
        Map<String, Object> parameters = Maps.newHashMap();
        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_ILLUSTRATE_READ_DATA, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that an illustrate has started pruning data
     *
     * @param scriptId a String that identifies the script that has completed
     */
    @Override
    public void illustratePruneDataNotification(String scriptId) {
        Map<String, Object> parameters = Maps.newHashMap();
        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_ILLUSTRATE_PRUNE_DATA, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that an illustrate has started finalizing results
     *
     * @param scriptId a String that identifies the script that has completed
     */
    @Override
    public void illustrateFinalizeResultsNotification(String scriptId) {
        Map<String, Object> parameters = Maps.newHashMap();
        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_ILLUSTRATE_FINALIZE_RESULTS, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that an embedded script has completed
     *
     * @param scriptId a String that identifies the script that has completed
     * @param isSuccess boolean whether or not that script succeeded
     */
    @Override
    public void embeddedScriptCompletedNotification(String scriptId, boolean isSuccess) {
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("is_success", isSuccess);
        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_EMBEDDED_SCRIPT_COMPLETED, scriptId, parameters, null, null);
    }

    /**
     * Notifies the Hawk server that pig was not able to start executing a run
     *
     * @param error {@link HawkScriptError} describing the failure
     * @param scriptId a String that identifies the script that has completed
     * @param returnCode exit value of the Pig main method
     * @param errorCode the error code to report for the run
     */
    public void launchFailedToStartNotification(HawkScriptError error, String scriptId, Integer returnCode, Integer errorCode) {
        // The map returned by error.toMap() is modified directly. Return and error codes are added
        // to it and override any keys of the same name.
        Map<String, Object> parameters = error.toMap();
        parameters.put("return_code", returnCode);
        parameters.put("error_code", errorCode);

        handler.handleEvent(IHawkProgressEventHandler.EVENT_TYPE_LAUNCH_FAILED_TO_START, scriptId, parameters, null, null);
    }

    /**
     * Turn a Hadoop counters object into a Map
     *
     * @param counters a Hadoop Counters object
     * @return a Map<String, Object> mapping the counter group and name to the Long value of the counter
     */
    protected static Map<String, Object> getHadoopCountersParameters(Counters counters) {
        // A null Counters object yields a null map rather than an empty one, and that null is
        // passed straight to the handler.
        if(counters == null) {
            return null;
        }
        Map<String, Object> parameters = Maps.newHashMap();
        for (Counters.Group group : counters) {
            for (Counters.Counter counter : group) {
                // Keys join the group and counter display names with "--" and are then escaped.
                // For example, "Map-Reduce Framework--Map input records" becomes
                // "Map-Reduce_Framework--Map_input_records".
                String key = group.getDisplayName() + "--" + counter.getDisplayName();
                parameters.put(escapeParameterKey(key), new Long(counter.getValue()));
            }
        }
        return parameters;
    }

    /**
     * Convert from a list of {@link OutputStats}, selecting the information about outputs that we want to send notifications
     * for.
     *
     * @param outputStats A List of {@link OutputStats} object to translate into parameters.
     */
    protected static List<Map<String, Object>> getOutputParameters(List<OutputStats> outputStats) {
        if (outputStats == null) {
            return null;
        }
        List<Map<String,Object>> outputs = Lists.newArrayList();
        for (OutputStats output : outputStats) {
            // Temporary stores (intermediate outputs between jobs) are left out, so only
            // user-visible outputs are reported. A null list yields null.
            if (!output.getPOStore().isTmpStore()) {
                Map<String, Object> parameters = Maps.newHashMap();
                parameters.put("name", output.getName());
                parameters.put("alias", output.getAlias());
                parameters.put("location", output.getLocation());
                parameters.put("bytes", new Long(output.getBytes()));
                parameters.put("records", new Long(output.getNumberRecords()));
                outputs.add(parameters);
            }
        }
        return outputs;
    }

    /**
     * Escapes a counter name.
     * Replaces whitespace, '.' and '$' characters with underscores.
     *
     * @param key the counter key to escape
     * @return escaped counter key
     */
    public static String escapeParameterKey(String key) {
        // Each whitespace character, '.' and '$' becomes a single '_'. The replacement is
        // character for character, so a run of spaces becomes a run of underscores.
        Matcher matcher = REPLACED_KEY_CHARS.matcher( key );
        key = matcher.replaceAll("_");
        return key;
    }

    /**
     * Given a PigStats object, which may be embedded, get the innermost PigStats
     *
     * @param stats a PigStats object, which may be embedded
     * @return a PigStats object, which is not embedded
     */
    public static PigStats getInnermostPigStats(PigStats stats) {
        // An embedded run wraps other runs. This returns the first list of the first entry the map
        // yields, so which run counts as innermost depends on that map's iteration order. It
        // returns null when an embedded stats object holds no runs.
        if (stats.isEmbedded()) {
            Map<String, List<PigStats>> allStats = stats.getAllStats();
            if (allStats.isEmpty()) {
                return null;
            } else {
                // returns a PigStats
                return allStats.entrySet().iterator().next().getValue().get(0);
            }
        } else {
            return stats;
        }
    }

    /**
     * Converts a float from 0 to 1, such as given by mapProgress and reduceProgress, into
     * an integer percentage, from 0 to 100
     * @param zeroToOne a float between 0 and 1
     * @return the float converted to a percentage, as an Integer
     */
    protected Integer toPercentage(Float zeroToOne) {
        // Multiplies by 100 and rounds to the nearest integer. For example, 0.456 becomes 46 and
        // 0.995 becomes 100.
        return Math.round(zeroToOne * 100);
    }

    /**
     * Stores the last progress for a job
     * @param scriptId the id of pig script running the job
     * @param jobId the id of the job whose progress should be remembered
     * @param mapProgress the number between 0 and 100 indicating the progress of a job's map task
     * @param reduceProgress the number between 0 and 100 indicating the progress of a job's reduce task
     * @param numFailedTasks number of failed tasks
     * @param numFailedTaskAttempts number of failed task attempts
     */
    protected void setLastJobProgress(String scriptId,
            String jobId,
            Integer mapProgress,
            Integer reduceProgress,
            Integer numFailedTasks,
            Integer numFailedTaskAttempts) {
        String key = getLastJobProgressEventKey(scriptId, jobId);
        // The list position is significant: 0 is map progress, 1 is reduce progress, 2 is failed
        // tasks and 3 is failed attempts. hasJobProgressChanged reads the values back by these
        // indexes.
        List<Integer> value = Lists.newArrayList(mapProgress, reduceProgress, numFailedTasks, numFailedTaskAttempts);
        lastJobProgress.put(key, value);
    }

    /**
     * Tells whether the progress of a job has changed since the last time setLastJobProgress was called.
     *
     * @param scriptId the id of pig script running the job
     * @param jobId the id of the job
     * @param mapProgress the current number between 0 and 100 indicating the progress of a job's map task
     * @param reduceProgress the current number between 0 and 100 indicating the progress of a job's reduce task
     * @param numFailedTasks the current number of failed tasks
     * @param numFailedAttempts the current number of failed task attempts
     * @return true if the last set job progress differs from the one passed in
     */
    protected Boolean hasJobProgressChanged(String scriptId,
            String jobId,
            Integer mapProgress,
            Integer reduceProgress,
            Integer numFailedTasks,
            Integer numFailedAttempts) {
        String key = getLastJobProgressEventKey(scriptId, jobId);
        List<Integer> previousProgress = lastJobProgress.get(key);
        // The first report for a script/job pair always counts as a change, so at least one
        // progress event is sent per job.
        if (previousProgress == null) {
            return true;
        }
        Integer previousMapProgress = previousProgress.get(0);
        Integer previousReduceProgress = previousProgress.get(1);
        Integer previousFailedTasks = previousProgress.get(2);
        Integer previousFailedAttempts = previousProgress.get(3);

        // The values are compared with equals rather than ==, because they are boxed Integers and
        // == would compare references.
        return !mapProgress.equals(previousMapProgress)
                || !reduceProgress.equals(previousReduceProgress)
                || !numFailedTasks.equals(previousFailedTasks)
                || !numFailedAttempts.equals(previousFailedAttempts);
    }

    /**
     * Picks the error source by precedence: a thrown exception first, then a plain error message,
     * then the generic default. It never returns null, so callers can call toMap() directly.
     */
    private HawkScriptError getError(JobStats stats) {
        if (stats.getException() != null) {
            return HawkScriptError.getHawkScriptError(stats.getException());
        } else if (stats.getErrorMessage() != null) {
            return HawkScriptError.getErrorFromMessage(stats.getErrorMessage());
        } else {
            return HawkScriptError.getDefaultHawkScriptError();
        }
    }

    /**
     * Reports the first failed job in the job graph. A graph with no failed job falls through to
     * the default error.
     */
    private HawkScriptError getError(PigStats stats) {
        for (JobStats jobStats : stats.getJobGraph()) {
            if (!jobStats.isSuccessful()) {
                return getError(jobStats);
            }
        }

        // no failed jobs means we don't know
        return HawkScriptError.getDefaultHawkScriptError();
    }

    /** Return the key to use for lastJobProgress.get for the given scriptId and jobId.
     *
     * @param scriptId the id of pig script running the job
     * @param jobId the id of the job
     * @return key suitable for the lastJobProgress map
     */
    String getLastJobProgressEventKey(String scriptId, String jobId) {
        // The same job id under two scripts gets separate entries. For example, script "s1" and
        // job "job_1_0001" give the key "s1--job_1_0001".
        return scriptId + "--" + jobId;
    }

    /**
     * Not used in this implementation
     *
     * @param plan not used in this implementation
     * @param scriptId not used in this implementation
     */
    @Override
    public void initialPlanNotification(String scriptId, OperatorPlan<?> plan) {
        LOG.warn("Not implemented in HawkProgressNotificationListener");
    }

    @Override
    public void pigServerStartupNotification(PigServer server) {
        // The flag is checked again here because the publisher is null when it was unset at
        // construction.
        if(shouldPublishProperties()) {
            propPublisher.publishProperties(IHawkProgressEventHandler.EVENT_TYPE_RUN_PIG_PROPERTIES);
        }
        // Storing the context enables the local-run check. Until this runs, isLocalRun always
        // returns false.
        pigContext = server.getPigContext();
    }

    @Override
    public void planCompileStartNotification(LogicalPlan plan) {
    }

    @Override
    public void planCompileCompleteNotification(LogicalPlan plan) {
        // Publishes under a separate name from the startup properties, so the properties at server
        // startup and after plan compilation are reported apart.
        if(shouldPublishProperties()) {
            propPublisher.publishProperties(IHawkProgressEventHandler.EVENT_TYPE_RUN_USER_PROPERTIES);
        }
    }

    private void resetLog4J() {
        try {
            if (pigContext != null) {
                Properties pigProps = pigContext.getProperties();
                String log4jconf = pigProps.getProperty("log4jconf");
                Properties props = new Properties();

                FileReader propertyReader = null;
                // Without a log4jconf property nothing is reloaded. A missing or unreadable file
                // is logged and the current configuration is left as is.
                if(log4jconf != null) {
                    try {
                        propertyReader = new FileReader(log4jconf);
                        props.load(propertyReader);
                        PropertyConfigurator.configure(props);
                    } catch (IOException e) {
                        LOG.error("Could not open file: " + log4jconf, e);
                    } finally {
                        if(propertyReader != null) {
                            // Errors on close are ignored so that they cannot hide the outcome of
                            // loading the configuration.
                            try { propertyReader.close(); } catch(Exception e) {}
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Could not reset log4j configuration.", e);
        }
    }
}
