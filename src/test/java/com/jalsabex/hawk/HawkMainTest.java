/*
 * Starts HawkMain in a JVM of its own against small Pig scripts written to a temporary folder,
 * reads the merged stdout and stderr, and checks exit codes, printed text and the JSON progress
 * events parsed from the log. Each test gets a fresh people.txt with three rows, two of them aged
 * 18 or more, so filtering keeps 2 of 3 input records. The static run and write helpers and the
 * Run class are also used by NotifyingPigTest.
 */
package com.jalsabex.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1-6: HawkMain started as a user starts it, on stock Pig in local mode.
 */
public class HawkMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the temporary folder, set in setUp; it is the child JVM's working directory and
     * holds its scripts, data and output.
     */
    private File dir;

    /** What one run of a program printed, and its exit status. */
    public static class Run {
        /**
         * Exit status of the child JVM as given by waitFor.
         */
        public final int exitCode;
        /**
         * Stdout and stderr of the child merged into one text and decoded as UTF-8.
         */
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        /** The JSON Hawk events, in the order they were logged. */
        public List<Map<String, Object>> events() throws Exception {
            List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
            for (String line : output.split("\n")) {
                // A line counts as an event only if HawkProgressEventHandler logged a JSON object
                // on it; every other log line is skipped.
                int json = line.indexOf("HawkProgressEventHandler - {");
                if (json >= 0) {
                    // Parsing starts at the first brace after the logger name, so the timestamp
                    // and logger prefix are dropped; Jackson maps small JSON integers to Integer,
                    // which is why tests compare them with int literals.
                    events.add(new ObjectMapper().readValue(line.substring(line.indexOf('{', json)), Map.class));
                }
            }
            return events;
        }

        /** The JSON Hawk events of one type, in the order they were logged. */
        public List<Map<String, Object>> events(String type) throws Exception {
            List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> event : events()) {
                // Calling equals on the type keeps events without an event_type key from throwing;
                // they never match.
                if (type.equals(event.get("event_type"))) {
                    events.add(event);
                }
            }
            return events;
        }

        /**
         * Gives the first event of the type; failing with the whole output in the message lets a
         * missing event be diagnosed from the test report alone.
         */
        public Map<String, Object> event(String type) throws Exception {
            List<Map<String, Object>> events = events(type);
            if (events.isEmpty()) {
                throw new AssertionError("no " + type + " event in:\n" + output);
            }
            return events.get(0);
        }

        /**
         * Lists event_type values in log order, null for an event that lacks one; tests compare
         * this list to pin the exact sequence of events.
         */
        public List<Object> eventTypes() throws Exception {
            List<Object> types = new ArrayList<Object>();
            for (Map<String, Object> event : events()) {
                types.add(event.get("event_type"));
            }
            return types;
        }
    }

    /** Runs a main class in a JVM of its own, in dir, with the README's class path. */
    public static Run run(File dir, String mainClass, List<String> jvmOptions, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Uses the java launcher of the running JVM, so the child runs on the same Java.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmOptions);
        command.add("-cp");
        command.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/lib").getAbsolutePath() + File.separator + "*");
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one reader drain the process, so the child cannot block
        // on a full stderr pipe that nobody reads.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor; waiting first could deadlock once the child fills the
        // pipe buffer.
        String output = new String(readAll(process), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    private static byte[] readAll(Process process) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read gives -1 at end of stream; a blocking read into a non-empty buffer does not return
        // 0, so the test ends only at end of stream.
        for (int n; (n = process.getInputStream().read(buf)) > 0;) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private Run hawk(List<String> jvmOptions, String... args) throws Exception {
        return run(dir, "com.jalsabex.hawk.HawkMain", jvmOptions, args);
    }

    private String write(String name, String text) throws Exception {
        return write(dir, name, text);
    }

    /** Writes a file into dir and gives its absolute path. */
    public static String write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /**
     * Input and output paths are built from dir as absolute paths, so they do not depend on where
     * Pig resolves relative ones.
     */
    private String filterScript() throws Exception {
        return write("adults.pig", "people = LOAD '" + dir + "/people.txt' AS (name:chararray, age:int);\n"
                + "adults = FILTER people BY age >= 18;\n"
                + "STORE adults INTO '" + dir + "/out';\n");
    }

    /**
     * The UDF raises for every age, so the first record, alice with 30, fails the job with "age 30
     * is not allowed".
     */
    private String failingUdfScript() throws Exception {
        write("udfs.py", "@outputSchema('age:int')\ndef explode(age):\n    raise ValueError('age %s is not allowed' % age)\n");
        return write("udf.pig", "REGISTER '" + dir + "/udfs.py' USING jython AS udfs;\n"
                + "people = LOAD '" + dir + "/people.txt' AS (name:chararray, age:int);\n"
                + "bad = FOREACH people GENERATE name, udfs.explode(age);\n"
                + "STORE bad INTO '" + dir + "/out';\n");
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // Tab-separated, the delimiter PigStorage uses when LOAD names no loader; ages 30, 17 and
        // 45 give two adults.
        write("people.txt", "alice\t30\nbob\t17\ncarol\t45\n");
    }

    @Test
    public void job1_scriptRunsWithJsonEvents() throws Exception {
        // No JVM options, so events come out in the default JSON format.
        Run run = hawk(Arrays.<String>asList(), "-x", "local", filterScript());

        assertEquals(run.output, 0, run.exitCode);
        // A load, filter and store compile to one job, so exactly these four events appear in this
        // order.
        assertEquals(Arrays.asList("launch_started", "job_started", "job_success", "launch_completed"), run.eventTypes());
        Map<String, Object> success = run.event("job_success");
        // Both aliases handled by the single job are reported as one comma-joined string.
        assertEquals("adults,people", success.get("aliases"));
        // Counters are keyed by group and counter name joined by two hyphens; all three input rows
        // were read.
        assertEquals(3, ((Map<?, ?>) success.get("counters")).get("Map-Reduce_Framework--Map_input_records"));
        Map<?, ?> output = (Map<?, ?>) ((List<?>) success.get("outputs")).get(0);
        // Two records written: alice and carol, since bob is 17.
        assertEquals(2, output.get("records"));
        assertEquals("adults", output.get("alias"));
    }

    @Test
    public void job2_humanReadableProgress() throws Exception {
        // The log format is chosen by a JVM system property, not by a Pig argument.
        Run run = hawk(Arrays.asList("-Dpig.events.logformat=humanreadable"), "-x", "local", filterScript());

        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Launching Pig: 1 job scheduled"));
        assertTrue(run.output, run.output.contains("Starting job job_local"));
        // (?s) lets .* cross lines; the aliases line must follow the success line directly.
        assertTrue(run.output, run.output.matches("(?s).*Job job_local\\S+ succeeded\\.\nAliases processed: adults,people.*"));
        assertTrue(run.output, run.output.contains("Pig run completed in "));
        // Human-readable mode replaces the JSON events instead of adding to them.
        assertTrue(run.events().isEmpty());
    }

    @Test
    public void job3_runtimeFailureIsReportedAsJobFailure() throws Exception {
        // The input file does not exist, so the script parses and compiles but its job fails at
        // run time.
        String script = write("missing.pig", "people = LOAD '" + dir + "/nope.txt' AS (name:chararray);\n"
                + "STORE people INTO '" + dir + "/out';\n");

        Run run = hawk(Arrays.<String>asList(), "-x", "local", script);

        assertNotEquals(0, run.exitCode);
        Map<String, Object> failure = run.event("job_failure");
        assertEquals(HawkScriptError.ERROR_TYPE__RUNTIME_ERROR, failure.get("type"));
        // Only the InvalidInputException text survives, without class name or stack trace, and the
        // path carries the file: scheme.
        assertEquals("Input path does not exist: file:" + dir + "/nope.txt", failure.get("error_message"));
        // Every location key is present even for a runtime failure, which has no script position.
        assertTrue(failure.keySet().containsAll(Arrays.asList("line_number", "column_number", "filename", "code", "stack_trace")));
    }

    @Test
    public void job4_syntaxErrorFailsToStart() throws Exception {
        String script = write("syntax.pig", "people = LOAD 'x' AS (name:chararray);\nadults = FILTR people BY age > 1;\n");

        Run run = hawk(Arrays.<String>asList(), "-x", "local", script);

        // The process exit status must be 6, the same value the event reports as return_code.
        assertEquals(run.output, 6, run.exitCode);
        Map<String, Object> failed = run.event("launch_failed_to_start");
        assertEquals(HawkScriptError.ERROR_TYPE__PIG_SYNTAX_ERROR, failed.get("type"));
        // Line and column come through as strings, while return_code and error_code are numbers.
        assertEquals("2", failed.get("line_number"));
        assertEquals("0", failed.get("column_number"));
        assertEquals(6, failed.get("return_code"));
        assertEquals(1000, failed.get("error_code"));
    }

    @Test
    public void job5_embeddedJythonScriptPrintsThroughTheLogWrapper() throws Exception {
        // The print statements must come out as INFO lines of Log4jOutputWrapper, one log line per
        // printed line.
        String script = write("embedded.py", "from org.apache.pig.scripting import Pig\n"
                + "print 'embedded script starting'\n"
                + "P = Pig.compile(\"people = LOAD '" + dir + "/people.txt' AS (name:chararray, age:int);\"\n"
                + "                \"STORE people INTO '$out';\")\n"
                + "result = P.bind({'out': '" + dir + "/out'}).runSingle()\n"
                + "print 'embedded run successful:', result.isSuccessful()\n");

        Run run = hawk(Arrays.<String>asList(), "-x", "local", script);

        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Log4jOutputWrapper - embedded script starting\n"));
        // Python prints the boolean as True; the trailing newline in the check shows the log line
        // ended where the printed line ended.
        assertTrue(run.output, run.output.contains("Log4jOutputWrapper - embedded run successful: True\n"));
        assertEquals(Arrays.asList("launch_started", "job_started", "job_success", "launch_completed"), run.eventTypes());
    }

    @Test
    public void job5_embeddedScriptFailingInJavaWithoutAMessageFailsToStart() throws Exception {
        // Hashtable.put with a null value throws a NullPointerException from Java, which carries
        // no message of its own.
        String script = write("npe.py", "import java.util\njava.util.Hashtable().put('a', None)\n");

        Run run = hawk(Arrays.<String>asList(), "-x", "local", script);

        assertEquals(run.output, 6, run.exitCode);
        Map<String, Object> failed = run.event("launch_failed_to_start");
        assertEquals(HawkScriptError.ERROR_TYPE__JYTHON_ERROR, failed.get("type"));
        // With no message, the reported text repeats the exception class name after the colon.
        assertTrue(run.output, ((String) failed.get("error_message")).endsWith("java.lang.NullPointerException: java.lang.NullPointerException\n"));
        assertEquals("2", failed.get("line_number"));
    }

    @Test
    public void job6_shippedLog4jConfigurationShortensUdfErrors() throws Exception {
        // -4 names the log4j configuration file to use; here it is the project's
        // conf/log4j.properties.
        Run run = hawk(Arrays.<String>asList(), "-x", "local", "-4", new File("conf/log4j.properties").getAbsolutePath(),
                failingUdfScript());

        assertNotEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("JYTHON UDF ERROR: Caused by: Traceback (most recent call last):"));
        assertTrue(run.output, run.output.contains("ValueError: age 30 is not allowed"));
        // The Hadoop local runner frames of the stack trace must not reach the output.
        assertFalse(run.output, run.output.contains("at org.apache.hadoop.mapred.LocalJobRunner"));
    }
}
