/*
 * Drives HawkProgressEventHandler with Pig progress events and compares the lines it logs,
 * captured by LogCapture. The human-readable format is chosen through the pig.events.logformat
 * system property. JUnit builds a new test instance for each test, so each test gets a fresh
 * handler whose state carries across that test's events, such as the map output count that later
 * feeds the "Stored ... records" line. The last two tests lower the handler's MESSAGE__MAX_LENGTH
 * and JSON__MAX_LENGTH fields to check how getOutboundEvent and jsonifyEvent cut oversized events.
 */
package com.jalsabex.hawk.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.jalsabex.hawk.LogCapture;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HawkProgressEventHandlerTest {

    private final HawkProgressEventHandler handler = new HawkProgressEventHandler();
    private LogCapture log;

    @Before
    public void setUp() {
        // Capture starts before the format property is set, and both are undone in tearDown
        // because a system property outlives the test.
        log = new LogCapture(HawkProgressEventHandler.class);
        System.setProperty("pig.events.logformat", "humanreadable");
    }

    @After
    public void tearDown() {
        log.close();
        System.clearProperty("pig.events.logformat");
    }

    private void handle(String type, Map<String, Object> event, Map<String, Object> counters, List<Map<String, Object>> outputs) {
        // The event is copied into a HashMap so the handler gets a map it can change, since the
        // tests build ImmutableMaps, which throw on writes.
        handler.handleEvent(type, "script-1", Maps.newHashMap(event), counters, outputs);
    }

    /**
     * Counters use the escaped key names; the progress lines expected below show these two values
     * as input and output records.
     */
    private static Map<String, Object> mapCounters(long in, long out) {
        return ImmutableMap.<String, Object>of("Map-Reduce_Framework--Map_input_records", in,
                "Map-Reduce_Framework--Map_output_records", out);
    }

    @Test
    public void launchLinesCountJobsAndRoundTheDurationUp() {
        // A count of 1 gives the singular "job", 3 gives "jobs", and a missing num_jobs gives
        // "unknown # of jobs".
        handle("launch_started", ImmutableMap.<String, Object>of("num_jobs", 1), null, null);
        handle("launch_started", ImmutableMap.<String, Object>of("num_jobs", 3), null, null);
        handle("launch_started", Collections.<String, Object>emptyMap(), null, null);
        // A duration of 4000 is expected to read as 5 seconds; with no data the line says an
        // unknown amount of time and ?/? jobs.
        handle("launch_completed", ImmutableMap.<String, Object>of("duration", 4000L, "num_jobs_succeeded", 1, "num_jobs", 2), null, null);
        handle("launch_completed", Collections.<String, Object>emptyMap(), null, null);

        assertEquals(Arrays.asList(
                "\nLaunching Pig: 1 job scheduled\nFull logs will be written to logs/local-pig.log",
                "\nLaunching Pig: 3 jobs scheduled\nFull logs will be written to logs/local-pig.log",
                "\nLaunching Pig: unknown # of jobs scheduled\nFull logs will be written to logs/local-pig.log",
                "\nPig run completed in 5 seconds. 1/2 jobs successful.\n",
                "\nPig run completed in an unknown amount of time. ?/? jobs successful.\n"), log.messages());
    }

    @Test
    public void progressLinesNumberTasksAndFeedTheStoredRecordCount() {
        handle("job_started", ImmutableMap.<String, Object>of("job_id", "job_1"), null, null);
        // The 90 event has the same counts as the 80 one and logs nothing, while 10 with new
        // counts logs as Map 002, so the number counts logged lines, not percentage steps.
        handle("job_progress", ImmutableMap.<String, Object>of("map_progress", 80), mapCounters(12345, 987), null);
        handle("job_progress", ImmutableMap.<String, Object>of("map_progress", 90), mapCounters(12345, 987), null);
        handle("job_progress", ImmutableMap.<String, Object>of("map_progress", 10), mapCounters(12400, 990), null);
        // Reduce lines have their own numbering starting at 001, and with null counters there is
        // no records part.
        handle("job_progress", ImmutableMap.<String, Object>of("reduce_progress", 50), null, null);
        Map<String, Object> output = ImmutableMap.<String, Object>of("alias", "adults", "location", "/out");
        // The expected "Stored 990 records" is the map output count of the last progress event,
        // because this success event brings no counters of its own.
        handle("job_success", ImmutableMap.<String, Object>of("job_id", "job_1", "aliases", "adults", "features", "FILTER"),
                null, Collections.singletonList(output));

        assertEquals(Arrays.asList(
                "\nStarting job job_1",
                "Map 001:  80%       Input records:  12345\tOutput records:   987",
                "Map 002:  10%       Input records:  12400\tOutput records:   990",
                "Reduce 001:  50%",
                "\nJob job_1 succeeded.\nAliases processed: adults\nFeatures used: FILTER\nStored 990 records from alias adults into /out"),
                log.messages());
    }

    @Test
    public void failureLinesLeaveOutTheGenericMessage() {
        // The generic runtime-exception text in JOB_FAILURE_RUNTIME_EXCEPTION_STR is expected to
        // be left out, while "disk full" gets an "Error message:" line.
        handle("job_failure", ImmutableMap.<String, Object>of("job_id", "job_1", "aliases", "a",
                "error_message", HawkProgressEventHandler.JOB_FAILURE_RUNTIME_EXCEPTION_STR), null, null);
        handle("job_failure", ImmutableMap.<String, Object>of("job_id", "job_2", "aliases", "b", "error_message", "disk full"),
                null, null);
        // An empty error message reads as "unknown error".
        handle("launch_failed_to_start", ImmutableMap.<String, Object>of("error_message", ""), null, null);

        assertEquals(Arrays.asList(
                "ERROR: Job job_1 to process aliases a failed.",
                "ERROR: Job job_2 to process aliases b failed.\nError message: disk full",
                "Launch failed to start! Error: unknown error"), log.messages());
    }

    @Test
    public void longErrorsAreCutMessageFirstThenStackTrace() {
        // With a limit of 10, the 13-character message is cut to "0123456789" and uses all of the
        // limit, so the stack trace is dropped to null.
        handler.MESSAGE__MAX_LENGTH = 10;
        Map<String, Object> longMessage = handler.getOutboundEvent("job_failure", "s",
                ImmutableMap.<String, Object>of("error_message", "0123456789ABC", "stack_trace", "trace"), null, null);
        assertEquals("0123456789", longMessage.get("error_message"));
        assertNull(longMessage.get("stack_trace"));

        // The 4-character message fits and leaves 6 of the 10 for the trace, so "at a; at b; at c"
        // is cut to its first 6 characters, "at a; ".
        Map<String, Object> longTrace = handler.getOutboundEvent("job_failure", "s",
                ImmutableMap.<String, Object>of("error_message", "0123", "stack_trace", "at a; at b; at c"), null, null);
        assertEquals("0123", longTrace.get("error_message"));
        assertEquals("at a; ", longTrace.get("stack_trace"));
    }

    @Test
    public void oversizedJsonDropsCountersBeforeOutputs() throws Exception {
        // Counter "d" holds 30 characters, which makes counters the bulk that can be dropped.
        Map<String, Object> counters = ImmutableMap.<String, Object>of("c", "x", "d", "yyyyyyyyyyyyyyyyyyyyyyyyyyyyyy");
        List<Map<String, Object>> outputs = Collections.singletonList(ImmutableMap.<String, Object>of("alias", "a"));
        Map<String, Object> event = handler.getOutboundEvent("job_success", "s", Maps.<String, Object>newHashMap(), counters, outputs);
        // Measures the JSON length of the same event with empty counters; the timestamp is copied
        // from the built event so both serialize alike.
        int withoutCounters = handler.jsonifyEvent(Maps.newHashMap(ImmutableMap.of("counters", Maps.newHashMap(),
                "outputs", outputs, "event_type", "job_success", "script_id", "s",
                "event_timestamp", event.get("event_timestamp")))).length();

        // At exactly that length the counters are emptied and the outputs kept.
        handler.JSON__MAX_LENGTH = withoutCounters;
        String json = handler.jsonifyEvent(event);
        assertTrue(json, json.contains("\"counters\":{}") && json.contains("\"alias\":\"a\""));

        // One character less is still too long with empty counters, so the outputs list is emptied
        // too.
        handler.JSON__MAX_LENGTH = withoutCounters - 1;
        json = handler.jsonifyEvent(event);
        assertTrue(json, json.contains("\"counters\":{}") && json.contains("\"outputs\":[]"));
    }
}
