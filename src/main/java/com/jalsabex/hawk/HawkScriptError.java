/*
 * Turns a failure from a Pig run, given as a Throwable or as a log message, into one record with
 * an error type, message, file, line, column, code snippet and throwable, which toMap and toJSON
 * render for output. getHawkScriptError builds the throwable's causal chain with Guava and passes
 * it to a fixed series of classifiers: Python streaming UDF, Jython, S3, plan, Pig syntax, then a
 * runtime fallback. The first one to return non-null decides the result. Line numbers taken from
 * Pig's parsers are shifted by the PIG_TRACE_OFFSET environment variable. The Jython classifier
 * can call getHawkScriptError again on a wrapped cause and reuse that result's message.
 */
package com.jalsabex.hawk;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.s3.S3Exception;
import org.apache.hadoop.mapreduce.lib.input.InvalidInputException;
import org.apache.pig.backend.BackendException;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.impl.logicalLayer.schema.SchemaMergeException;
import org.apache.pig.impl.logicalLayer.validators.TypeCheckerException;
import org.apache.pig.impl.streaming.StreamingUDFException;
import org.apache.pig.impl.streaming.StreamingUDFOutputSchemaException;
import org.apache.pig.parser.PigRecognitionException;
import org.apache.pig.parser.SourceLocation;
import org.apache.pig.scripting.streaming.python.RemotePythonException;
import org.apache.pig.tools.parameters.ParameterSubstitutionException;
import org.apache.pig.tools.parameters.ParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jets3t.service.S3ServiceException;
import org.python.core.PyException;
import org.python.core.PyTuple;
import org.python.core.PyType;

/**
 * There are no setters, so every field is fixed at construction, and any of them may be null;
 * toMap writes nulls as they are.
 */
public class HawkScriptError {
    private static Log LOG = LogFactory.getLog(HawkScriptError.class);

    /**
     * These strings are written verbatim as the "type" entry of toMap and toJSON, so changing one
     * changes the output seen by readers of that JSON.
     */
    public static final String ERROR_TYPE__PIG_SYNTAX_ERROR = "PigSyntaxError";
    public static final String ERROR_TYPE__PYTHON_ERROR = "PythonError";
    public static final String ERROR_TYPE__JYTHON_ERROR = "JythonError";
    public static final String ERROR_TYPE__INTERNAL_ERROR = "InternalError";
    public static final String ERROR_TYPE__RUNTIME_ERROR = "RuntimeError";
    public static final String ERROR_TYPE__PLAN_ERROR = "PlanError";
    /**
     * Compared with FrontendException.getErrorCode() in getPigSyntaxHawkScriptError; on a match
     * the error reports only the message of that exception's cause.
     */
    public static final int EXPLAIN_ERROR__ERROR_CODE = 1067;

    private String errorType;
    private String message;
    private String filename;
    private String lineNumber;
    private String columnNumber;
    /**
     * Only the Jython syntax-error path fills this, from the fourth element of the Python error
     * details tuple.
     */
    private String codeSnippet;
    /**
     * Holds the top-level throwable passed to getHawkScriptError, not the matched inner exception,
     * so toMap's stack trace covers the whole chain; the two-argument constructor and
     * getErrorFromMessage leave it null.
     */
    private Throwable throwable;

    public HawkScriptError(String errorType, String message, String filename, String lineNumber, String columnNumber, String codeSnippet, Throwable throwable) {
        this.errorType = errorType;
        this.message = message;
        this.filename = filename;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
        this.codeSnippet = codeSnippet;
        this.throwable = throwable;
    }

    /**
     * Leaves location, snippet and throwable null, so toMap reports no stack trace for errors
     * built this way.
     */
    public HawkScriptError(String errorType, String message) {
        this(errorType, message, null, null, null, null, null);
    }

    public String getErrorType() { return errorType; }
    public String getMessage() { return message; }
    public String getFilename() { return filename; }
    public String getLineNumber() { return lineNumber; }
    public String getColumnNumber() { return columnNumber; }
    public String getCodeSnippet() { return codeSnippet; }
    public Throwable getThrowable() { return throwable; }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("errorType: " + errorType);
        buf.append(", message: " + message);
        buf.append(", filename: " + filename);
        buf.append(", lineNumber: " + lineNumber);
        buf.append(", columnNumber: " + columnNumber);
        buf.append(", codeSnippet: " + codeSnippet);
        buf.append(", throwable: " + throwable);
        return buf.toString();
    }

    /**
     * Serializes the toMap result with a new Jackson ObjectMapper on each call; any serialization
     * IOException propagates to the caller.
     */
    public String toJSON() throws IOException {
        Map<String, Object> eMap = this.toMap();
        return new ObjectMapper().writeValueAsString(eMap);
    }

    public Map<String, Object> toMap() {
        // A HashMap, so key order in the JSON is not fixed; null values are kept, so all seven
        // keys are always present.
        Map<String, Object> eMap = Maps.newHashMap();
        eMap.put("type", this.errorType);
        eMap.put("error_message", this.message);
        eMap.put("filename", this.filename);
        eMap.put("line_number", this.lineNumber);
        eMap.put("column_number", this.columnNumber);
        eMap.put("code", this.codeSnippet);

        // ExceptionUtils.getStackTrace renders the printStackTrace text of the throwable, causes
        // included; without a throwable the entry is null.
        String stackTrace = null;
        if (this.throwable != null) {
            stackTrace = ExceptionUtils.getStackTrace(this.throwable);
        }
        eMap.put("stack_trace", stackTrace);

        return eMap;
    }

    /**
     * Returns the last element the iterable yields, or null when it is empty. Guava's causal chain
     * runs from the given throwable down to its root cause, so for a filtered chain
     * [TypeCheckerException A, TypeCheckerException B], where B caused A, this returns B, the
     * deepest match.
     */
    private static <T extends Throwable> T getInnermostException(Iterable<T> causalChain) {
        Iterator<T> it = causalChain.iterator();
        T item = null;
        while (it.hasNext()) {
            item = it.next();
        }
        return item;
    }

    /**
     * Get a default HawkScriptError instance, for use if unknown error occurs.
     */
    public static HawkScriptError getDefaultHawkScriptError() {
        // No throwable is attached, so toMap's stack_trace is null for this default.
        return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
            "Pig encountered an error in your job. " +
            "Please check your logs for a detailed error message.",
            null, null, null, null, null);
    }

    /**
     * Get a HawkScriptError for a given Throwable.  This method operates by looking
     * through a Throwable's causal chain for various Exceptions we know how to handle gracefully.
     * Each of these has its own method -- the whole thing is modeled as a long
     * if-else statement.
     */
    public static HawkScriptError getHawkScriptError(Throwable t) {
        // Collect the full chain of causal exceptions.
        List<Throwable> causalChain = Throwables.getCausalChain(t);

        // Each classifier returns null when it finds nothing it handles. When a chain holds
        // matches for several classifiers, the earlier check wins, so reordering these calls
        // changes which error type is reported.
        HawkScriptError pythonHawkScriptError = getPythonHawkScriptError(causalChain, t);
        if (pythonHawkScriptError != null) {
            return pythonHawkScriptError;
        }

        HawkScriptError jythonHawkScriptError = getJythonHawkScriptError(causalChain, t);
        if (jythonHawkScriptError != null) {
            return jythonHawkScriptError;
        }

        HawkScriptError s3HawkScriptError = getS3HawkScriptError(causalChain, t);
        if (s3HawkScriptError != null) {
            return s3HawkScriptError;
        }

        HawkScriptError planScriptError = getPlanError(causalChain, t);
        if (planScriptError != null) {
            return planScriptError;
        }

        HawkScriptError pigSyntaxScriptError = getPigSyntaxHawkScriptError(causalChain, t);
        if (pigSyntaxScriptError != null) {
            return pigSyntaxScriptError;
        }

        // The fallback never returns null, so getHawkScriptError always yields an error.
        return getRuntimeHawkScriptError(causalChain, t);
    }

    @SuppressWarnings("unchecked")
    static HawkScriptError getJythonHawkScriptError(List<Throwable> causalChain, final Throwable t) {
        // Only the first, outermost PyException in the chain is examined.
        Iterator<PyException> pyExceptions = Iterables.filter(causalChain, PyException.class).iterator();
        if (pyExceptions.hasNext()) {
            PyException e = pyExceptions.next();
            // A tuple value is read as (message, (filename, line, column, code)); the casts and
            // get calls require exactly that shape.
            if (e.value instanceof PyTuple) {
                String exceptionType;
                // A PyType gives the bare Python type name; any other type object falls back to
                // its toString text.
                if (e.type instanceof PyType) {
                    exceptionType = ((PyType)e.type).getName();
                } else {
                    exceptionType = e.type.toString();
                }
                // Element 0 becomes the text after "Type: " in the message; the nested tuple
                // supplies filename, line, column and code snippet, all kept as their string forms
                // with no line offset.
                PyTuple syntaxError = (PyTuple)e.value;
                PyTuple syntaxErrorDetails = (PyTuple)syntaxError.get(1);
                return new HawkScriptError(ERROR_TYPE__JYTHON_ERROR,
                                          exceptionType + ": " + syntaxError.get(0).toString(),
                                          syntaxErrorDetails.get(0).toString(),
                                          syntaxErrorDetails.get(1).toString(),
                                          syntaxErrorDetails.get(2).toString(),
                                          syntaxErrorDetails.get(3).toString(),
                                          t);
            } else {
                // The Java cause of the PyException, if any, is the candidate for
                // reclassification; without one, the raw Jython text is used.
                Throwable innerT = e.getCause();
                // Only recurse into the cause when its chain holds no further PyException or BackendException.
                if (innerT != null && !Iterables.filter(Throwables.getCausalChain(innerT), PyException.class).iterator().hasNext() && !Iterables.filter(Throwables.getCausalChain(innerT), BackendException.class).iterator().hasNext()) {
                    // Classifies the cause from scratch, but only its message is reused; the
                    // result keeps the JythonError type and the outer throwable t.
                    HawkScriptError realE = HawkScriptError.getHawkScriptError(innerT);

                    // Replaces the first literal occurrence of the Python value text with the
                    // inner message. Quoting keeps regex characters in either string literal. An
                    // inner message that is null leaves the Jython text as it is.
                    String message = realE.getMessage() == null ? e.toString() : e.toString().replaceFirst(Pattern.quote(e.value.toString()), Matcher.quoteReplacement(realE.getMessage()));

                    return new HawkScriptError(ERROR_TYPE__JYTHON_ERROR,
                                          message,
                                          null,
                                          e.traceback != null ? new Integer(e.traceback.tb_lineno).toString() : null,
                                          null,
                                          null,
                                          t);
                } else {
                    // Used when there is no cause, or when the cause's chain holds another
                    // PyException or a BackendException; the full Jython text is reported.
                    return new HawkScriptError(ERROR_TYPE__JYTHON_ERROR,
                                          e.toString(),
                                          null,
                                          e.traceback != null ? new Integer(e.traceback.tb_lineno).toString() : null,
                                          null,
                                          null,
                                          t);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static HawkScriptError getPythonHawkScriptError(List<Throwable> causalChain, final Throwable t) {
        // The first StreamingUDFException in the chain is reported before any
        // RemotePythonException or schema error.
        Iterator<StreamingUDFException> streamingErrors = Iterables.filter(causalChain, StreamingUDFException.class).iterator();
        if (streamingErrors.hasNext()) {
            StreamingUDFException e = streamingErrors.next();
            // This line number is nullable and is reported without the PIG_TRACE_OFFSET shift.
            Integer lineNumber = e.getLineNumber();
            return new HawkScriptError(ERROR_TYPE__PYTHON_ERROR,
                                      e.getMessage(),
                                      null,
                                      lineNumber != null ? lineNumber.toString() : null,
                                      null,
                                      null,
                                      t);
        }

        // Reached only when no StreamingUDFException is in the chain; no location is available, so
        // only the message is kept.
        Iterator<RemotePythonException> remoteErrors = Iterables.filter(causalChain, RemotePythonException.class).iterator();
        if (remoteErrors.hasNext()) {
            RemotePythonException e = remoteErrors.next();
            return new HawkScriptError(ERROR_TYPE__PYTHON_ERROR,
                                      e.getMessage(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      t);
        }

        Iterator<StreamingUDFOutputSchemaException> schemaOutputErrors = Iterables.filter(causalChain, StreamingUDFOutputSchemaException.class).iterator();
        if (schemaOutputErrors.hasNext()) {
            StreamingUDFOutputSchemaException e = schemaOutputErrors.next();

            return new HawkScriptError(ERROR_TYPE__PYTHON_ERROR,
                                      e.getMessage(),
                                      null,
                                      "" + (e.getLineNumber() - HawkScriptError.getPigLineNumberOffset()),
                                      null,
                                      null,
                                      t);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    static HawkScriptError getS3HawkScriptError(List<Throwable> causalChain, final Throwable t) {
        // S3 error (e.g. 403, 404, etc)
        Iterator<S3ServiceException> s3ServiceErrors = Iterables.filter(causalChain, S3ServiceException.class).iterator();
        if (s3ServiceErrors.hasNext()) {
            S3ServiceException e = s3ServiceErrors.next();
            String message;
            // A 403 gets a hint about the input path and the AWS keys.
            if(e.getResponseCode() == 403){
                message = "Could not access input file.  Please check your input path and your AWS keys.\n\n" + e.getMessage();
            } else {
                message = e.getMessage();
            }
            return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                      message,
                      null,
                      null,
                      null,
                      null,
                      t);

        }

        // Hadoop S3 filesystem error
        Iterator<S3Exception> s3Errors = Iterables.filter(causalChain, S3Exception.class).iterator();
        // Hadoop's S3 filesystem error is checked only when no S3ServiceException is in the chain.
        if (s3Errors.hasNext()) {
            S3Exception e = s3Errors.next();
            return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                                      e.getMessage(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      t);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    static HawkScriptError getPlanError(List<Throwable> causalChain, final Throwable t) {
        // Unlike most classifiers, plan errors use the innermost match of each type, not the
        // outermost.
        TypeCheckerException innermost_tce = getInnermostException(Iterables.filter(causalChain, TypeCheckerException.class));
        if (innermost_tce != null) {
            return new HawkScriptError(ERROR_TYPE__PLAN_ERROR,
                                      innermost_tce.getMessage(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      t);
        }

        // Schema merge errors are considered only when the chain holds no TypeCheckerException.
        SchemaMergeException innermost_sme = getInnermostException(Iterables.filter(causalChain, SchemaMergeException.class));
        if (innermost_sme != null) {
            return new HawkScriptError(ERROR_TYPE__PLAN_ERROR,
                                      innermost_sme.getMessage(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      t);
        }

        // Scans from the outermost exception; those with a null message are skipped and the first
        // whose message contains the phrase wins.
        for (IllegalArgumentException e : Iterables.filter(causalChain, IllegalArgumentException.class)) {
            String message = e.getMessage();
            if (message != null && message.contains("Invalid hostname in URI")) {
                return new HawkScriptError(ERROR_TYPE__PLAN_ERROR,
                                  message,
                                  null,
                                  null,
                                  null,
                                  null,
                                  t);
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    static HawkScriptError getPigSyntaxHawkScriptError(List<Throwable> causalChain, final Throwable t) {
        // Most branches below report PigSyntaxError, but the 2245/1131 pair and the explain error
        // report RuntimeError instead.
        final String errorType = ERROR_TYPE__PIG_SYNTAX_ERROR;

        // This ParseException is the parameter-substitution parser's type from the import; the
        // script parser's ParseException further down is written out in full.
        Iterator<ParseException> parseErrors = Iterables.filter(causalChain, ParseException.class).iterator();
        if (parseErrors.hasNext()) {
            ParseException e = parseErrors.next();
            String message = e.getMessage();
            if (message == null || message.length() == 0) {
                message = "Unknown error parsing a parameter to the script.";
            }

            String lineNumber = null;
            String columnNumber = null;
            // In JavaCC, currentToken is the last token consumed and its next is the token that
            // failed; without both, line and column stay null.
            if (e.currentToken != null && e.currentToken.next != null) {
                // Only the line is shifted: beginLine 10 with offset 3 gives "7", while the column
                // is reported as it is.
                lineNumber = new Integer(e.currentToken.next.beginLine - HawkScriptError.getPigLineNumberOffset()).toString();
                columnNumber = new Integer(e.currentToken.next.beginColumn).toString();
            }

            return new HawkScriptError(errorType,
                                       message,
                                       null,
                                       lineNumber,
                                       columnNumber,
                                       null,
                                       t);
        }

        Iterator<ParameterSubstitutionException> substitutionErrors = Iterables.filter(causalChain, ParameterSubstitutionException.class).iterator();
        if (substitutionErrors.hasNext()) {
            ParameterSubstitutionException e = substitutionErrors.next();

            // No line information is reported for substitution errors
            String message = e.getMessage();
            // The two-argument constructor drops the throwable, so this error carries no stack
            // trace in toMap.
            return new HawkScriptError(errorType, message);
        }

        Iterator<org.apache.pig.tools.pigscript.parser.ParseException> scriptParseErrors = Iterables.filter(causalChain, org.apache.pig.tools.pigscript.parser.ParseException.class).iterator();
        if (scriptParseErrors.hasNext()) {
            org.apache.pig.tools.pigscript.parser.ParseException e = scriptParseErrors.next();
            String message = e.getMessage();
            // A null or empty message gets a fixed fallback so the reported message is never
            // blank.
            if (message == null || message.length() == 0) {
                message = "Unknown error parsing scripts.";
            }

            String lineNumber = null;
            String columnNumber = null;
            if (e.currentToken != null && e.currentToken.next != null) {
                lineNumber = new Integer(e.currentToken.next.beginLine - HawkScriptError.getPigLineNumberOffset()).toString();
                columnNumber = new Integer(e.currentToken.next.beginColumn).toString();
            }

            return new HawkScriptError(errorType,
                                       message,
                                       null,
                                       lineNumber,
                                       columnNumber,
                                       null,
                                       t);
        }

        // The line and column come from the ANTLR recognition fields; the line is shifted by the
        // offset, the column is not.
        Iterator<PigRecognitionException> recognitionErrors = Iterables.filter(causalChain, PigRecognitionException.class).iterator();
        if (recognitionErrors.hasNext()) {
            PigRecognitionException e = recognitionErrors.next();

            // A null message falls back to the exception's toString text.
            String message = e.getMessage() == null ? e.toString() : e.getMessage();

            return new HawkScriptError(errorType,
                                       message,
                                       null,
                                       new Integer(e.line - HawkScriptError.getPigLineNumberOffset()).toString(),
                                       new Integer(e.charPositionInLine).toString(),
                                       null,
                                       t);
        }

        // Exceptions are tried from outermost to innermost; for each, the 2245 pairing, the
        // explain code and a source location are checked in that order, and the first that applies
        // returns.
        for (FrontendException e : Iterables.filter(causalChain, FrontendException.class)) {
            // Error code 2245 paired with an inner 1131 error
            if (e.getErrorCode() == 2245) {
                SourceLocation sourceLocation = e.getSourceLocation();
                for (FrontendException inner : Iterables.filter(causalChain, FrontendException.class)) {
                    if (inner.getErrorCode() == 1131) {
                        return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                                                   inner.getMessage(),
                                                   sourceLocation.file(),
                                                   "" + (sourceLocation.line() - HawkScriptError.getPigLineNumberOffset()),
                                                   "" + sourceLocation.offset(),
                                                   null,
                                                   t);
                    }
                }
            }

            // Explain Error
            if (e.getErrorCode() == EXPLAIN_ERROR__ERROR_CODE) {
                // Only the cause's message is kept; the two-argument constructor leaves no
                // location or throwable.
                Throwable inner = e.getCause();
                return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                        inner.getMessage());
            }

            // Failure when processing script
            if (e.getSourceLocation() != null) {
                // The column here is the SourceLocation offset, reported unshifted, while the line
                // is shifted by PIG_TRACE_OFFSET.
                SourceLocation sourceLocation = e.getSourceLocation();
                return new HawkScriptError(errorType,
                                           e.getMessage(),
                                           sourceLocation.file(),
                                           "" + (sourceLocation.line() - HawkScriptError.getPigLineNumberOffset()),
                                           "" + sourceLocation.offset(),
                                           null,
                                           t);
            }
        }

        // Bad Parameters
        for (RuntimeException e : Iterables.filter(causalChain, RuntimeException.class)) {
            // Matches any RuntimeException, subclasses included, whose message starts with this
            // prefix; null messages are skipped.
            if (e.getMessage() != null && e.getMessage().startsWith("Undefined parameter")) {
                return new HawkScriptError(errorType,
                                           e.getMessage(),
                                           null,
                                           null,
                                           null,
                                           null,
                                           t);
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    static HawkScriptError getRuntimeHawkScriptError(List<Throwable> causalChain, final Throwable t) {
        // Any FrontendException here takes priority over input and backend errors, and its
        // outermost message is reported.
        Iterator<FrontendException> frontendErrors = Iterables.filter(causalChain, FrontendException.class).iterator();
        if (frontendErrors.hasNext()) {
            FrontendException e = frontendErrors.next();
            return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                                      e.getMessage(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      t);
        }

        // Reached only when the chain holds no FrontendException; the first
        // InvalidInputException's message is reported.
        Iterator<InvalidInputException> inputErrors = Iterables.filter(causalChain, InvalidInputException.class).iterator();
        if (inputErrors.hasNext()) {
            InvalidInputException e = inputErrors.next();
            return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                                      e.getMessage(),
                                      null,
                                      null,
                                      null,
                                      null,
                                      t);
        }

        Iterator<BackendException> backendErrors = Iterables.filter(causalChain, BackendException.class).iterator();
        if (backendErrors.hasNext()) {
            BackendException e = backendErrors.next();

            // The message gets the full stack trace appended after a newline; a null message shows
            // as "null" at the start of the text.
            String message = e.getMessage() + "\n" + ExceptionUtils.getFullStackTrace(e);
            return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                                       message,
                                       null,
                                       null,
                                       null,
                                       null,
                                       t);
        }

        // causalChain.get(0) is t itself, since the causal chain starts with the given throwable;
        // its message may be null.
        return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR,
                causalChain.get(0).getMessage(),
                null,
                null,
                null,
                null,
                t);
    }

    /**
     * Depending on how the pigscript is being system called, there might be lines added
     * to the pigscript. Currently this uses an environment variable to indicate how
     * many lines need to be removed to point to the exact line that caused the exception.
     */
    private static int getPigLineNumberOffset() {
        // The variable is read on every call; unset means 0, and a value that is not an integer
        // makes Integer.valueOf throw NumberFormatException, which propagates out of the
        // classifier that asked.
        String offset = System.getenv("PIG_TRACE_OFFSET");
        if (offset == null) {
            offset = "0";
        }

        return Integer.valueOf(offset).intValue();
    }


    /**
     * Get a Hawk Script error for the given error message string,
     * as from a log file.  Please try to use the Throwable version
     * of this method when possible.
     *
     * @param msg error message string
     * @return HawkScriptError
     */
    public static HawkScriptError getErrorFromMessage(String msg) {
        // The pattern is compiled on every call; group 1 takes the rest of the line after the
        // marker and whitespace, so "...InvalidInputException: Input path does not exist:
        // /data/in" yields "Input path does not exist: /data/in".
        Pattern invalidInputExceptionPattern = Pattern.compile("InvalidInputException:\\s+(.*)");
        Matcher iieMatcher = invalidInputExceptionPattern.matcher(msg);
        if (iieMatcher.find()) {
            return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR, iieMatcher.group(1),
                                       null, null, null, null, null);
        }

        // Without that marker the whole message is kept; no throwable is attached, so toMap has no
        // stack trace.
        return new HawkScriptError(ERROR_TYPE__RUNTIME_ERROR, msg,
                                       null, null, null, null, null);
    }
}
