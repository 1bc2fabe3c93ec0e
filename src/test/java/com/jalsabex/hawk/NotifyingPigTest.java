/*
 * Runs the NotifyingPig main class through HawkMainTest.run while a mock S3 server, started once
 * for the class, accepts the objects the run uploads, then checks the JSON events and fetches
 * those objects back. The server runs from a jar on port 9090 with the bucket hawk created, and
 * versioning is switched on so each write yields an object version the events can report. Each
 * test keys its objects by its own temporary folder name, so tests sharing the bucket do not
 * overwrite each other.
 */
package com.jalsabex.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalsabex.hawk.HawkMainTest.Run;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 7-12: the Pig stand-in program with Hawk's listener, and S3Mock for S3.
 */
public class NotifyingPigTest {

    /**
     * Base URL of the one bucket; object keys follow after a slash.
     */
    private static final String BUCKET = "http://localhost:9090/hawk";
    /**
     * Shared by every test in the class and destroyed after the last one.
     */
    private static Process s3mock;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;

    @BeforeClass
    public static void startS3Mock() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-jar", new File("target/s3mock.jar").getAbsolutePath());
        // The server creates the hawk bucket at startup from this environment variable.
        builder.environment().put("COM_ADOBE_TESTING_S3MOCK_STORE_INITIAL_BUCKETS", "hawk");
        // Server output goes to target/s3mock.log, so nothing has to drain its pipe.
        s3mock = builder.redirectErrorStream(true).redirectOutput(new File("target/s3mock.log")).start();
        // Polls every 500 ms for up to two minutes; the versioning PUT doubles as the readiness
        // probe, failing with IOException until the server answers.
        for (long deadline = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
            try {
                request("PUT", BUCKET + "?versioning", "<VersioningConfiguration xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                        + "<Status>Enabled</Status></VersioningConfiguration>");
                break;
            } catch (java.io.IOException notUpYet) {
                if (System.currentTimeMillis() > deadline) {
                    // Past the deadline the last connection error is rethrown and the whole class
                    // fails.
                    throw notUpYet;
                }
            }
        }
    }

    @AfterClass
    public static void stopS3Mock() {
        s3mock.destroy();
    }

    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes next return the whole body, and an empty body gives ""; a status
        // of 400 or more makes getInputStream throw IOException.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Same three rows as in HawkMainTest; two have age 18 or more.
        write("people.txt", "alice\t30\nbob\t17\ncarol\t45\n");
    }

    private String write(String name, String text) throws Exception {
        return HawkMainTest.write(dir, name, text);
    }

    /**
     * Every script loads and filters people; the caller gives the last statement, a STORE or an
     * ILLUSTRATE.
     */
    private String script(String last) throws Exception {
        return write("script.pig", "people = LOAD '" + dir + "/people.txt' AS (name:chararray, age:int);\n"
                + "adults = FILTER people BY age >= 18;\n" + last + "\n");
    }

    private Run pig(String script, String... jvmOptions) throws Exception {
        // The script path is the only program argument; the options are passed to the child JVM,
        // such as -D system properties.
        return HawkMainTest.run(dir, "org.apache.pig.standin.NotifyingPig", Arrays.asList(jvmOptions), script);
    }

    @Test
    public void job7_lipstickWritesPlansStatusAndSampleOutputToS3() throws Exception {
        // The folder name differs per test, so it keys this run's objects in the shared bucket.
        String key = dir.getName();
        Run run = pig(script("STORE adults INTO '" + dir + "/out';"), "-DUSE_LIPSTICK_PPNL",
                "-DLIPSTICK_RUN_S3URL=" + BUCKET + "/" + key + "/run", "-DLIPSTICK_DATA_URL=" + BUCKET + "/" + key + "/data");

        assertEquals(run.output, 0, run.exitCode);
        String planVersion = (String) run.event("lipstick_add_run").get("object_version");
        // The version reported by lipstick_add_run must fetch the stored plan, which contains the
        // filter operator.
        assertTrue(request("GET", BUCKET + "/" + key + "/run?versionId=" + planVersion, null).contains("\"operator\":\"LOFilter\""));
        // A one-job run must report at least three status updates.
        assertTrue(run.events("lipstick_update_run").size() >= 3);
        assertNotNull(run.events("lipstick_update_run").get(0).get("object_version"));
        assertNotNull(run.event("lipstick_sample_data").get("object_version"));
        // The sample holds only the filtered records, alice and carol.
        assertTrue(request("GET", BUCKET + "/" + key + "/data", null).contains("\"records\":[\"(alice,30)\",\"(carol,45)\"]"));
        // Without versionId the latest version is returned, and it must show the finished status.
        assertTrue(request("GET", BUCKET + "/" + key + "/run", null).contains("\"status\":\"finished\""));

        Run unset = pig(script("STORE adults INTO '" + dir + "/out2';"), "-DUSE_LIPSTICK_PPNL");
        // With the flag set but no S3 URLs the run reports lipstick_error with this message.
        assertEquals("Error creating PigStatusClient", unset.event("lipstick_error").get("error_message"));
    }

    @Test
    public void job7_sampleOutputStaysUtf8OnAHostWithAnotherCharset() throws Exception {
        write("people.txt", "zoë\t30\n");
        String url = BUCKET + "/" + dir.getName() + "/data";
        // With ISO-8859-1 as the default charset, encoding with the platform default would not
        // produce UTF-8 bytes for ë.
        Run run = pig(script("STORE adults INTO '" + dir + "/out';"), "-Dfile.encoding=ISO-8859-1", "-DUSE_LIPSTICK_PPNL",
                "-DLIPSTICK_RUN_S3URL=" + BUCKET + "/" + dir.getName() + "/run", "-DLIPSTICK_DATA_URL=" + url);

        assertEquals(run.output, 0, run.exitCode);
        // request decodes as UTF-8, so a match shows the stored bytes are UTF-8.
        assertTrue(request("GET", url, null).contains("\"records\":[\"(zoë,30)\"]"));
    }

    @Test
    public void job8_pigPropertiesArePublishedAtStartupAndAfterCompiling() throws Exception {
        String url = BUCKET + "/" + dir.getName() + "/properties";
        // -Dpublish_properties without a value sets the property to an empty string.
        Run run = pig(script("STORE adults INTO '" + dir + "/out';"), "-Dpublish_properties", "-DPROPERTY_PUBLISH_S3_URL=" + url);

        assertEquals(run.output, 0, run.exitCode);
        // Both property events must name the same URL and each must report an object version.
        for (String type : Arrays.asList("pig_run_properties", "user_run_properties")) {
            Map<String, Object> event = run.event(type);
            assertEquals(url, event.get("s3_url"));
            assertNotNull(event.get("object_version"));
        }
        // The published object includes the JVM system properties, among them the publish URL
        // itself.
        assertTrue(request("GET", url, null).contains("\"PROPERTY_PUBLISH_S3_URL\":\"" + url + "\""));
    }

    @Test
    public void job9_jobProgressIsReportedForEachJob() throws Exception {
        Run run = pig(script("STORE adults INTO '" + dir + "/out';"));

        assertEquals(run.output, 0, run.exitCode);
        // Exactly one progress event falls between job start and success.
        assertEquals(Arrays.asList("launch_started", "job_started", "job_progress", "job_success", "launch_completed"),
                run.eventTypes());
        Map<String, Object> progress = run.event("job_progress");
        assertEquals(run.event("job_success").get("job_id"), progress.get("job_id"));
        // The map side is finished and a filter-only job has no reduce work, hence 100 and 0.
        assertEquals(100, progress.get("map_progress"));
        assertEquals(0, progress.get("reduce_progress"));
        // Map output is 2 records, the rows that passed the filter.
        assertEquals(2, ((Map<?, ?>) progress.get("counters")).get("Map-Reduce_Framework--Map_output_records"));
        assertEquals(Arrays.asList(), progress.get("failed_task_ids"));
    }

    @Test
    public void job10_illustratePhasesAreReported() throws Exception {
        // Human-readable output lets the illustrate phase lines be matched as text.
        Run run = pig(script("ILLUSTRATE adults;"), "-Dpig.events.logformat=humanreadable");

        assertEquals(run.output, 0, run.exitCode);
        // The four phase messages must appear in this order.
        assertTrue(run.output, run.output.matches("(?s).*Illustrate: building execution plan\\.\\.\\..*"
                + "Illustrate: fetching data sample\\.\\.\\..*Illustrate: pruning redundant data\\.\\.\\..*"
                + "Illustrate: finalizing results\\.\\.\\..*"));
    }

    @Test
    public void job11_embeddedScriptCompletionIsReported() throws Exception {
        String script = write("embedded.py", "from org.apache.pig.scripting import Pig\n"
                + "Pig.compile(\"people = LOAD '" + dir + "/people.txt'; STORE people INTO '$out';\")"
                + ".bind({'out': '" + dir + "/out'}).runSingle()\n");

        Run run = pig(script);

        assertEquals(run.output, 0, run.exitCode);
        List<Object> types = run.eventTypes();
        // The embedded completion event is the last one logged.
        assertEquals("embedded_script_completed", types.get(types.size() - 1));
        assertEquals(true, run.event("embedded_script_completed").get("is_success"));
        // The single runSingle call yields exactly one launch_completed.
        assertEquals(1, run.events("launch_completed").size());
    }

    @Test
    public void job12_launchSummaryCarriesTheRunsOutcome() throws Exception {
        Run run = pig(script("STORE adults INTO '" + dir + "/out';"));
        Map<String, Object> success = run.event("launch_completed");
        assertEquals(true, success.get("is_success"));
        // One job, return code 0, and a numeric duration.
        assertEquals(1, success.get("num_jobs"));
        assertEquals(0, success.get("return_code"));
        assertTrue(success.get("duration") instanceof Number);

        Run failed = pig(write("missing.pig", "x = LOAD '" + dir + "/nope.txt'; STORE x INTO '" + dir + "/out2';\n"));
        // A missing input file makes the run exit with 2, which the event reports again as
        // return_code.
        assertEquals(2, failed.exitCode);
        Map<String, Object> failure = failed.event("launch_completed");
        assertEquals(false, failure.get("is_success"));
        assertEquals(0, failure.get("num_jobs_succeeded"));
        assertEquals(2, failure.get("return_code"));
        assertEquals(HawkScriptError.ERROR_TYPE__RUNTIME_ERROR, failure.get("type"));
        assertNotNull(failure.get("error_message"));
        // error_code must be present as a key, whatever its value.
        assertTrue(failure.containsKey("error_code"));
    }
}
