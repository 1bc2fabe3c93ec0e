/*
 * Unit tests of how HawkScriptError classifies a failure: each builds a Throwable as Pig, Hadoop,
 * jets3t or Jython would raise it, usually wraps it in a RuntimeException, and checks the chosen
 * error type, message, line, column, filename and code. Together the cases pin the order of
 * checks: Python streaming errors first, plan errors before syntax errors, and as runtime
 * fallbacks a FrontendException, then a BackendException, then the outer message. The last tests
 * cover message cleanup and conversion to a map and JSON.
 */
package com.jalsabex.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.hadoop.fs.s3.S3Exception;
import org.apache.pig.backend.BackendException;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.validators.TypeCheckerException;
import org.apache.pig.impl.streaming.StreamingUDFException;
import org.apache.pig.impl.streaming.StreamingUDFOutputSchemaException;
import org.apache.pig.parser.SourceLocation;
import org.apache.pig.scripting.streaming.python.RemotePythonException;
import org.apache.pig.tools.pigscript.parser.ParseException;
import org.apache.pig.tools.pigscript.parser.Token;
import org.jets3t.service.S3ServiceException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.PyTuple;

public class HawkScriptErrorTest {

    @BeforeClass
    public static void startJython() {
        // Py.SyntaxError and the other Jython exception types need an initialized Python runtime,
        // so it is started once before any test.
        PySystemState.initialize();
    }

    /**
     * The wrapper makes every case prove that the classifier searches the cause chain instead of
     * looking only at the thrown exception.
     */
    private static HawkScriptError classify(Throwable t) {
        return HawkScriptError.getHawkScriptError(new RuntimeException("wrapper", t));
    }

    private static void assertError(HawkScriptError error, String type, String message, String line, String column) {
        assertEquals(type, error.getErrorType());
        assertEquals(message, error.getMessage());
        assertEquals(line, error.getLineNumber());
        assertEquals(column, error.getColumnNumber());
    }

    @Test
    public void jythonSyntaxTupleGivesFileLineColumnAndCode() {
        PyTuple details = new PyTuple(new PyString("s.py"), Py.newInteger(4), Py.newInteger(10), new PyString("x = = 1"));
        PyException syntax = new PyException(Py.SyntaxError, new PyTuple(new PyString("invalid syntax"), details));

        HawkScriptError error = classify(syntax);

        assertError(error, HawkScriptError.ERROR_TYPE__JYTHON_ERROR, "SyntaxError: invalid syntax", "4", "10");
        assertEquals("s.py", error.getFilename());
        assertEquals("x = = 1", error.getCodeSnippet());
    }

    @Test
    public void jythonErrorSplicesInItsClassifiedCauseUnlessTheCauseIsABackendError() {
        // The classified cause replaces the Python message: the text reads "ValueError: Alias x
        // not found" and "boom" is gone.
        PyException withFrontendCause = new PyException(Py.ValueError, new PyString("boom"));
        withFrontendCause.initCause(new FrontendException("Alias x not found", 1025));
        HawkScriptError spliced = classify(withFrontendCause);
        assertEquals(HawkScriptError.ERROR_TYPE__JYTHON_ERROR, spliced.getErrorType());
        assertTrue(spliced.getMessage(), spliced.getMessage().contains("ValueError: Alias x not found"));
        assertFalse(spliced.getMessage().contains("boom"));

        PyException withBackendCause = new PyException(Py.ValueError, new PyString("boom"));
        withBackendCause.initCause(new BackendException("backend down"));
        HawkScriptError asIs = classify(withBackendCause);
        // With a BackendException cause nothing is spliced in, so the message is the PyException's
        // own text.
        assertEquals(withBackendCause.toString(), asIs.getMessage());
    }

    @Test
    public void pythonErrorsAreCheckedFirstAndCarryTheirLines() {
        S3ServiceException s3 = new S3ServiceException("denied", new StreamingUDFException("python", "NameError: x", 4));
        assertError(classify(s3), HawkScriptError.ERROR_TYPE__PYTHON_ERROR,
                new StreamingUDFException("python", "NameError: x", 4).getMessage(), "4", null);

        assertError(classify(new RemotePythonException("remote failure")), HawkScriptError.ERROR_TYPE__PYTHON_ERROR,
                "remote failure", null, null);

        assertError(classify(new StreamingUDFOutputSchemaException("bad schema", 12)), HawkScriptError.ERROR_TYPE__PYTHON_ERROR,
                "bad schema", "12", null);
    }

    @Test
    public void s3ErrorsHintAtThePathAndKeysOn403() {
        S3ServiceException forbidden = new S3ServiceException("Access Denied");
        // Only response code 403 prefixes the hint about input path and keys, followed by a blank
        // line and the original message.
        forbidden.setResponseCode(403);
        assertEquals("Could not access input file.  Please check your input path and your AWS keys.\n\nAccess Denied",
                classify(forbidden).getMessage());

        S3ServiceException missing = new S3ServiceException("Not Found");
        missing.setResponseCode(404);
        // Any other response code keeps the bare message and makes a runtime error.
        assertError(classify(missing), HawkScriptError.ERROR_TYPE__RUNTIME_ERROR, "Not Found", null, null);

        S3Exception hadoopS3 = new S3Exception(new RuntimeException("bucket gone"));
        // Hadoop's own S3Exception keeps its message unchanged.
        assertEquals(hadoopS3.getMessage(), classify(hadoopS3).getMessage());
    }

    @Test
    public void planErrorsTakeTheInnermostAndComeBeforeSyntaxErrors() {
        TypeCheckerException inner = new TypeCheckerException("incompatible types");
        // The outer FrontendException has a source location, yet the plan error inside it wins and
        // the innermost TypeCheckerException gives the message, with no line or column.
        FrontendException located = new FrontendException("outer", 1000, (byte) 0,
                new TypeCheckerException("wrapping", inner), new SourceLocation("f.pig", 3, 1));
        assertError(classify(located), HawkScriptError.ERROR_TYPE__PLAN_ERROR, "incompatible types", null, null);

        IllegalArgumentException host = new IllegalArgumentException("Invalid hostname in URI s3://a_b/c");
        // A message about an invalid hostname in a URI is classed as a plan error even without a
        // plan exception.
        assertError(classify(host), HawkScriptError.ERROR_TYPE__PLAN_ERROR, host.getMessage(), null, null);
    }

    @Test
    public void parseErrorsGiveLineAndColumn() {
        ParseException scriptError = new ParseException("Encountered bad token");
        scriptError.currentToken = new Token();
        scriptError.currentToken.next = new Token();
        scriptError.currentToken.next.beginLine = 3;
        scriptError.currentToken.next.beginColumn = 7;
        assertError(classify(scriptError), HawkScriptError.ERROR_TYPE__PIG_SYNTAX_ERROR, "Encountered bad token", "3", "7");

        // A located FrontendException without a plan-error cause is a syntax error at its source
        // location, file included.
        FrontendException located = new FrontendException("Undefined alias: y", 1025, new SourceLocation("f.pig", 5, 2));
        HawkScriptError error = classify(located);
        assertError(error, HawkScriptError.ERROR_TYPE__PIG_SYNTAX_ERROR, located.getMessage(), "5", "2");
        assertEquals("f.pig", error.getFilename());

        // With the explain error code the location is ignored and the cause's message makes a
        // runtime error.
        FrontendException explain = new FrontendException("explain failed", HawkScriptError.EXPLAIN_ERROR__ERROR_CODE,
                (byte) 0, new IllegalStateException("no plan"), new SourceLocation("f.pig", 5, 2));
        assertError(classify(explain), HawkScriptError.ERROR_TYPE__RUNTIME_ERROR, "no plan", null, null);
    }

    @Test
    public void undefinedParameterIsASyntaxError() {
        // Recognized from the message text alone; the exception type is a plain RuntimeException.
        assertError(classify(new RuntimeException("Undefined parameter : day")),
                HawkScriptError.ERROR_TYPE__PIG_SYNTAX_ERROR, "Undefined parameter : day", null, null);
    }

    @Test
    public void runtimeFallbackTakesFrontendThenBackendThenTheOuterMessage() {
        // A FrontendException without a location falls back to a runtime error with its own
        // message.
        assertError(classify(new FrontendException("no location", 2000)),
                HawkScriptError.ERROR_TYPE__RUNTIME_ERROR, "no location", null, null);

        BackendException backend = new BackendException("backend down");
        String message = classify(backend).getMessage();
        // For a backend error the message continues after its first line with the stack trace.
        assertTrue(message, message.startsWith("backend down\n") && message.contains("\tat "));

        // Called without the wrapper, so the thrown exception itself gives the message.
        HawkScriptError plain = HawkScriptError.getHawkScriptError(new IllegalStateException("plain"));
        assertError(plain, HawkScriptError.ERROR_TYPE__RUNTIME_ERROR, "plain", null, null);
    }

    @Test
    public void errorFromMessageKeepsTheInvalidInputLineOnly() {
        // Everything up to and including the exception class name, and everything from the first
        // newline on, is dropped.
        assertEquals("Input path does not exist: file:/x",
                HawkScriptError.getErrorFromMessage("org.apache.hadoop.mapreduce.lib.input.InvalidInputException: "
                        + "Input path does not exist: file:/x\n\tat somewhere").getMessage());
        // A message without that pattern passes through unchanged.
        assertEquals("Job failed!", HawkScriptError.getErrorFromMessage("Job failed!").getMessage());
    }

    @Test
    public void toMapAndToJsonUseSnakeCaseKeysAndKeepNulls() throws Exception {
        HawkScriptError error = new HawkScriptError(HawkScriptError.ERROR_TYPE__PIG_SYNTAX_ERROR, "bad", "f.pig", "2", null,
                "x = ;", new IllegalStateException("why"));

        Map<String, Object> map = error.toMap();
        assertEquals(new HashSet<String>(Arrays.asList("type", "error_message", "filename", "line_number", "column_number",
                "code", "stack_trace")), map.keySet());
        assertEquals("x = ;", map.get("code"));
        assertTrue(((String) map.get("stack_trace")).startsWith("java.lang.IllegalStateException: why"));
        // An error built from only a type and message has no stack trace.
        assertNull(new HawkScriptError("t", "m").toMap().get("stack_trace"));
        // JSON writes null fields explicitly instead of leaving them out.
        assertTrue(error.toJSON().contains("\"column_number\":null"));
        assertNotNull(HawkScriptError.getDefaultHawkScriptError().getMessage());
    }
}
