/*
 * Checks how RuntimeErrorInterceptorAppender turns raw error text into short messages. Each static
 * interpret method takes an S3 message, or the lines of a Python, Jython or Java UDF stack trace,
 * and returns null when its pattern does not match. The last test drives doAppend with three
 * events. Through a LogCapture on the appender's own logger, it checks that each event is relogged
 * at its level, shortened where an interpreter matched and whole otherwise.
 */
package com.jalsabex.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class RuntimeErrorInterceptorAppenderTest {

    @Test
    public void s3ErrorTakesTheRequestAndTheXmlMessageFromTheTopLine() {
        // The expected text joins the request part before "XML Error Message" with the content of
        // the Message element, so "GET failed" and "Access Denied" give "ERROR: GET failed: Access
        // Denied".
        assertEquals("ERROR: GET failed: Access Denied", RuntimeErrorInterceptorAppender.interpretS3Error(
                "S3ServiceException: GET failed XML Error Message: <Error><Message>Access Denied</Message></Error>"));
        // Without the XML part there is no message to take, so null is expected rather than a
        // partial text.
        assertNull(RuntimeErrorInterceptorAppender.interpretS3Error("S3ServiceException: GET failed"));
    }

    @Test
    public void pythonUdfErrorDropsTheLinePrefixAndStopsAtTheFirstBlankLine() {
        // The third line holds only spaces, and the test expects it to count as blank and end the
        // captured trace before the "at" frame.
        String[] trace = {
            "org.apache.pig.impl.streaming.StreamingUDFException: LINE 4: NameError: name 'x' is not defined",
            "  File \"udfs.py\", line 4, in f",
            "  ",
            "\tat org.apache.pig.impl.builtin.StreamingUDF.getOutput(StreamingUDF.java:1)"};
        assertEquals("PYTHON UDF ERROR: NameError: name 'x' is not defined\n  File \"udfs.py\", line 4, in f",
                RuntimeErrorInterceptorAppender.interpretPythonUDFError(trace));
        // A trace whose top line is not a StreamingUDFException gives null.
        assertNull(RuntimeErrorInterceptorAppender.interpretPythonUDFError(new String[] {"java.io.IOException: disk"}));
    }

    @Test
    public void jythonUdfErrorStartsAtTheInnermostCauseAndNeedsTheJythonPackage() {
        // There are two "Caused by" lines, and the expected result starts at the second one, the
        // innermost cause, and runs to the empty line.
        String[] trace = {
            "org.apache.pig.backend.executionengine.ExecException: ERROR 0: Error executing function",
            "\tat org.apache.pig.scripting.jython.JythonFunction.exec(JythonFunction.java:1)",
            "Caused by: Traceback (outer)",
            "Caused by: Traceback (most recent call last):",
            "ValueError: bad age",
            "",
            "\tat more"};
        assertEquals("JYTHON UDF ERROR: Caused by: Traceback (most recent call last):\nValueError: bad age",
                RuntimeErrorInterceptorAppender.interpretJythonUDFError(trace));
        // Replacing the JythonFunction frame makes the same trace give null, so the Caused by
        // lines alone are not enough for a match.
        trace[1] = "\tat org.apache.pig.impl.builtin.Other.exec(Other.java:1)";
        assertNull(RuntimeErrorInterceptorAppender.interpretJythonUDFError(trace));
    }

    @Test
    public void javaUdfErrorNeedsUserFramesOnTheTwoTopLines() {
        // Both frames under the top line are outside the Pig and Hadoop packages; the expected
        // message keeps the top line and both of them, and ends before the org.apache.pig frame.
        String[] user = {"java.lang.RuntimeException: boom", "\tat com.acme.Udf.exec(Udf.java:10)",
            "\tat com.acme.Udf.helper(Udf.java:20)", "\tat org.apache.pig.Other.run(Other.java:1)"};
        assertEquals("JAVA UDF ERROR: java.lang.RuntimeException: boom\n\tat com.acme.Udf.exec(Udf.java:10)\n"
                + "\tat com.acme.Udf.helper(Udf.java:20)", RuntimeErrorInterceptorAppender.interpretJavaUDFError(user));

        // Here the second frame is org.apache.hadoop, so only one of the two lines under the top
        // one is user code and null is expected.
        String[] framework = {"java.lang.RuntimeException: boom", "\tat com.acme.Udf.exec(Udf.java:10)",
            "\tat org.apache.hadoop.mapred.Task.run(Task.java:1)"};
        assertNull(RuntimeErrorInterceptorAppender.interpretJavaUDFError(framework));
    }

    @Test
    public void appendRelogsAtTheEventLevelShortenedWhereKnownAndWholeOtherwise() {
        RuntimeErrorInterceptorAppender appender = new RuntimeErrorInterceptorAppender();
        // Captures what the appender logs under its own class's logger, and is closed in the
        // finally block whatever the assertions do.
        LogCapture log = new LogCapture(RuntimeErrorInterceptorAppender.class);
        Logger source = Logger.getLogger("source");
        try {
            appender.doAppend(new LoggingEvent("x", source, Level.WARN, "plain message", null));
            // The S3 text is on the outer exception and a Python UDF text on its cause; the
            // expected relogged message is the S3 one.
            Exception s3 = new Exception("S3ServiceException: PUT failed XML Error Message: <Message>Slow Down</Message>",
                    new Exception("org.apache.pig.impl.streaming.StreamingUDFException: LINE 1: NameError"));
            appender.doAppend(new LoggingEvent("x", source, Level.ERROR, "s3", s3));
            IllegalStateException unknown = new IllegalStateException("unknown");
            // A single Hadoop frame and a message no interpreter knows leave nothing to shorten,
            // so the event is expected back with its own message and the same throwable object.
            unknown.setStackTrace(new StackTraceElement[] {new StackTraceElement("org.apache.hadoop.mapred.Task", "run", "Task.java", 1)});
            appender.doAppend(new LoggingEvent("x", source, Level.ERROR, "other", unknown));

            assertEquals(Arrays.asList("plain message", "ERROR: PUT failed: Slow Down", "other"), log.messages());
            assertEquals(Level.WARN, log.events.get(0).getLevel());
            // The shortened event carries no throwable, unlike the unknown one checked next.
            assertNull(log.events.get(1).getThrowableInformation());
            assertSame(unknown, log.events.get(2).getThrowableInformation().getThrowable());
        } finally {
            log.close();
        }
    }
}
