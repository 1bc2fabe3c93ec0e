/*
 * Tests HawkProgressNotificationListener's bookkeeping and static helpers, and feeds it a
 * RecordingHandler so each test reads back, in order, the event types and maps it emitted.
 * Progress tracking is checked per script and job, along with the launch summary of an embedded
 * run, failed-task selection from task reports and attempt ids, and counter-key escaping. Further
 * tests check which notifications MultiListener passes to each listener, and how the system
 * properties and a stop file decide the listener list that HawkMain.makeListner builds.
 */
package com.jalsabex.hawk.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalsabex.hawk.HawkMain;
import com.jalsabex.hawk.HawkScriptError;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.mapred.TIPStatus;
import org.apache.hadoop.mapred.TaskReport;
import org.apache.pig.tools.pigstats.PigStats;
import org.junit.Test;

public class HawkProgressNotificationListenerTest {

    /** Keeps each handled event as type, then the event's map. */
    static class RecordingHandler implements IHawkProgressEventHandler {
        /**
         * The list alternates, with the type at an even index and its event map at the next odd
         * one; counters and outputs are not kept.
         */
        final List<Object> events = new ArrayList<Object>();

        @Override
        public void handleEvent(String eventType, String scriptId, Map<String, Object> eventData,
                Map<String, Object> counters, List<Map<String, Object>> outputs) {
            events.add(eventType);
            events.add(eventData);
        }
    }

    /**
     * Overrides only the task id and the current status, the two things this test's task reports
     * need.
     */
    private static TaskReport report(final String taskId, final TIPStatus status) {
        return new TaskReport() {
            @Override
            public String getTaskId() { return taskId; }

            @Override
            public TIPStatus getCurrentStatus() { return status; }
        };
    }

    @Test
    public void progressChangeIsTrackedPerScriptAndJob() {
        HawkProgressNotificationListener listener = new HawkProgressNotificationListener(new RecordingHandler(), null);
        // Nothing is stored for s1/job_1 yet, so any progress counts as changed until
        // setLastJobProgress records it.
        assertTrue(listener.hasJobProgressChanged("s1", "job_1", 50, 0, 0, 0));
        listener.setLastJobProgress("s1", "job_1", 50, 0, 0, 0);

        // The same four numbers report no change. A change in any of the last three numbers, or
        // another script or job id, reports one, so the last progress is kept per script and job.
        assertFalse(listener.hasJobProgressChanged("s1", "job_1", 50, 0, 0, 0));
        assertTrue(listener.hasJobProgressChanged("s1", "job_1", 50, 10, 0, 0));
        assertTrue(listener.hasJobProgressChanged("s1", "job_1", 50, 0, 1, 0));
        assertTrue(listener.hasJobProgressChanged("s1", "job_1", 50, 0, 0, 1));
        assertTrue(listener.hasJobProgressChanged("s2", "job_1", 50, 0, 0, 0));
        assertTrue(listener.hasJobProgressChanged("s1", "job_2", 50, 0, 0, 0));
        // 0.456 becomes 46 rather than 45, so the fraction is scaled to a percentage and rounded,
        // not truncated.
        assertEquals(Integer.valueOf(46), listener.toPercentage(0.456f));
    }

    @Test
    public void launchSummaryOfAnEmbeddedRunWithNoNestedRunsCarriesOnlyTheJobCount() throws Exception {
        // EmbeddedPigStats is built by reflection through its Map constructor, made accessible,
        // with an empty map of nested runs.
        java.lang.reflect.Constructor<?> embedded = Class.forName("org.apache.pig.tools.pigstats.EmbeddedPigStats")
                .getDeclaredConstructor(Map.class);
        embedded.setAccessible(true);
        RecordingHandler handler = new RecordingHandler();

        new HawkProgressNotificationListener(handler, null).launchCompletedNotification("s1", 0,
                (PigStats) embedded.newInstance(new java.util.HashMap<String, List<PigStats>>()));

        // With no nested runs the completed event holds only num_jobs_succeeded, here the 0 passed
        // in.
        assertEquals(Arrays.asList("launch_completed", java.util.Collections.singletonMap("num_jobs_succeeded", 0)), handler.events);
    }

    @Test
    public void failedTasksAreTheFailedOnesAndTheKilledOnesThatReachedTheAttemptLimit() {
        // Task 2 has two attempts, task 3 one and task 4 two. With a limit of 2, killed task 2
        // reached it and counts as failed, killed task 3 did not, and completed task 4 is left
        // out; failed task 1 counts with no attempts.
        List<String> attempts = Arrays.asList(
                "attempt_1_0001_m_000002_0", "attempt_1_0001_m_000002_1",
                "attempt_1_0001_m_000003_0",
                "attempt_1_0001_m_000004_0", "attempt_1_0001_m_000004_1");
        TaskReport[] reports = {
            report("task_1_0001_m_000001", TIPStatus.FAILED),
            report("task_1_0001_m_000002", TIPStatus.KILLED),
            report("task_1_0001_m_000003", TIPStatus.KILLED),
            report("task_1_0001_m_000004", TIPStatus.COMPLETE)};

        assertEquals(Arrays.asList("task_1_0001_m_000001", "task_1_0001_m_000002"),
                HawkProgressNotificationListener.findFailedTasks(reports, attempts, 2));
        // The task id is the attempt id with "attempt" replaced by "task" and the trailing attempt
        // number removed.
        assertEquals("task_1_0001_m_000002", HawkProgressNotificationListener.attemptIdtoTaskId("attempt_1_0001_m_000002_1"));
    }

    @Test
    public void counterKeysEscapeWhitespaceDotsAndDollars() {
        // The space and tab before "input" become two underscores, one per whitespace character;
        // the dot and the dollar become underscores too, while hyphens are kept.
        assertEquals("Map-Reduce_Framework--Map__input_records_x_y",
                HawkProgressNotificationListener.escapeParameterKey("Map-Reduce Framework--Map \tinput records.x$y"));
    }

    @Test
    public void multiListenerGivesLaunchFailuresOnlyToHawkListeners() {
        final List<String> otherCalls = new ArrayList<String>();
        // A dynamic proxy of the super interface records every method name called on it, showing
        // what MultiListener passes to a listener that is not a Hawk one.
        HawkProgressNotificationListenerSuperInterface other = (HawkProgressNotificationListenerSuperInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HawkProgressNotificationListenerSuperInterface.class},
                (proxy, method, args) -> otherCalls.add(method.getName()));
        RecordingHandler handler = new RecordingHandler();
        MultiListener multi = new MultiListener(Arrays.asList(other, new HawkProgressNotificationListener(handler, null)));

        // The launch failure reaches only the Hawk listener, while the completed notification
        // reaches both, so the other listener records just launchCompletedNotification.
        multi.launchFailedToStartNotification(new HawkScriptError("PigSyntaxError", "bad"), "s1", 6, 1000);
        multi.launchCompletedNotification("s1", 0);

        assertEquals(Arrays.asList("launchCompletedNotification"), otherCalls);
        assertEquals("launch_failed_to_start", handler.events.get(0));
        Map<?, ?> failed = (Map<?, ?>) handler.events.get(1);
        // Return code 6, error code 1000 and the error's message "bad" land in the failed event's
        // map.
        assertEquals(6, failed.get("return_code"));
        assertEquals(1000, failed.get("error_code"));
        assertEquals("bad", failed.get("error_message"));
        assertEquals("launch_completed", handler.events.get(2));
    }

    @Test
    public void lipstickJoinsTheListenersWhenAskedForUnlessTheStopFileExists() throws Exception {
        // The test fails at once if the stop file already exists, because the file changes what
        // makeListner returns.
        File stopFile = new File("/tmp/no_lipstick_ppnl");
        assertFalse("remove " + stopFile + " to run this test", stopFile.exists());
        try {
            // With no properties set, the list has one listener.
            assertEquals(1, HawkMain.makeListner().listeners.size());

            // Setting USE_LIPSTICK_PPNL, even to an empty value, adds a LipstickPPNL second; the
            // namespaced feature flag is expected to be copied to the plain
            // collect_task_status_information property.
            System.setProperty("USE_LIPSTICK_PPNL", "");
            System.setProperty("com.jalsabex.featureflags.collect_task_status_information", "true");
            List<HawkProgressNotificationListenerSuperInterface> listeners = HawkMain.makeListner().listeners;
            assertEquals(2, listeners.size());
            assertTrue(listeners.get(1) instanceof LipstickPPNL);
            assertEquals("true", System.getProperty("collect_task_status_information"));

            // Once the stop file exists, LipstickPPNL is left out although the property is still
            // set.
            assertTrue(stopFile.createNewFile());
            assertEquals(1, HawkMain.makeListner().listeners.size());
        } finally {
            // Cleanup deletes the file and clears all three properties, so later tests start from
            // the one-listener default.
            stopFile.delete();
            System.clearProperty("USE_LIPSTICK_PPNL");
            System.clearProperty("com.jalsabex.featureflags.collect_task_status_information");
            System.clearProperty("collect_task_status_information");
        }
    }
}
