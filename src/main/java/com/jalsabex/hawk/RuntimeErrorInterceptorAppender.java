package com.jalsabex.hawk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * We use this appender to look for error messages in the Throwable part of logging events.
 * If we detect a known runtime error (S3, Python UDF, Jython UDF or Java UDF), we produce
 * a specific error message about the problem built from the relevant lines of the stack trace.
 * Otherwise the message is logged along with the full stack trace.
 */
public class RuntimeErrorInterceptorAppender extends AppenderSkeleton
{
	Logger log = Logger.getLogger(RuntimeErrorInterceptorAppender.class);

	@Override
	protected void append(LoggingEvent le) 
	{
		// Without a throwable only the message is forwarded, at the event's own level.
		ThrowableInformation ti = le.getThrowableInformation();
		if (ti==null) {
			log.log(le.getLevel(), le.getMessage());
			return;
		}
		
		// check if we know what an interesting part of the stack trace is
		String[] throwableStrRep = ti.getThrowableStrRep();
		if (throwableStrRep.length>0) {
			// check for some special exceptions
			String topLevelError = throwableStrRep[0];
			// Checks run in this order and the first match wins, so an S3 error on the top line is
			// reported as such even if a UDF frame appears below it.
			String s3Error = interpretS3Error(topLevelError);
			if (s3Error!=null)
			{
				log.log(le.getLevel(), s3Error);
				return;
			}			
			String pythonUDFError = interpretPythonUDFError(throwableStrRep);
			if (pythonUDFError!=null)
			{
				log.log(le.getLevel(), pythonUDFError);
				return;
			}
			
			String jythonUDFError = interpretJythonUDFError(throwableStrRep);
			if (jythonUDFError!=null)
			{
				log.log(le.getLevel(), jythonUDFError);
				return;
			}

			String javaUDFError = interpretJavaUDFError(throwableStrRep);
			if (javaUDFError!=null)
			{
				log.log(le.getLevel(), javaUDFError);
				return;
			}
		}

		// default in all other cases: just log the message and the full stack trace
		log.log(le.getLevel(), le.getMessage(), ti.getThrowable());
	}
	
	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// Events are re-logged through this class's own logger, so no layout is applied here.
		return false;
	}
	
	/**
	 * Only the single top line is matched, and '.' does not cross line breaks, so the request text
	 * and the XML must share that line. For example 'S3ServiceException: GET failed XML Error
	 * Message: <Error><Message>Access Denied</Message></Error>' gives 'ERROR: GET failed: Access
	 * Denied'.
	 */
	public static String interpretS3Error(String msg)
	{
		// look for S3 exceptions: the request error text followed by an XML error document
		// whose <Message> element holds the readable explanation
		Pattern p = Pattern.compile("S3ServiceException:\\s+(.*)\\s+XML\\s+Error\\s+Message:.*<Message>(.*?)</Message>");
		Matcher m = p.matcher(msg);
		if (m.find()) {
			// found an S3 exception with a helpful error message to pull out
			return "ERROR: " + m.group(1) + ": " + m.group(2);
		}
		return null;
	}
	
	public static String interpretPythonUDFError(String[] msg)
	{
		// the first line names the StreamingUDFException, optionally followed by a line number
		if (msg.length>0) {
			// An optional 'LINE n:' prefix is dropped, so 'StreamingUDFException: LINE 4:
			// NameError' yields 'NameError'.
			Pattern p = Pattern.compile("StreamingUDFException:\\s+(?:LINE\\s\\d+:\\s*)?(.*)");
			Matcher m = p.matcher(msg[0]);
			if (m.find()) {			
				// found an pig Python UDF error
				StringBuilder sb = new StringBuilder();
				sb.append("PYTHON UDF ERROR: ");
				sb.append(m.group(1));
				// add any additional lines until we hit a line that's only whitespace if there are any
				for (int i=1; i<msg.length; i++) {
					// The first blank line ends the Python traceback part, and the Java frames
					// after it are left out.
					String line = msg[i];
					if (line.matches("\\s*"))
						break;
					sb.append("\n");
					sb.append(msg[i]);
				}
				
				return sb.toString();
			}
		}
		
		return null;
	}
	
	public static String interpretJythonUDFError(String[] msg)
	{
		// a Jython UDF error mentions the jython scripting package somewhere in the trace;
		// the interesting part starts at the innermost "Caused by:" line
		boolean isJython = false;
		int innermostCauseStartLine = -1;
		// Later 'Caused by:' lines overwrite earlier ones, so the last, innermost cause is kept.
		// The jython package may appear on any line, before or after it.
		for (int i=0; i<msg.length; i++) {
			if (!isJython && msg[i].contains("org.apache.pig.scripting.jython"))
				isJython = true;
			if (msg[i].contains("Caused by:"))
				innermostCauseStartLine = i;			
		}
		
		if (isJython && innermostCauseStartLine>=0) {
			StringBuilder sb = new StringBuilder();
			sb.append("JYTHON UDF ERROR: ");
			
			// add lines until we hit a line that's only whitespace
			for (int i=innermostCauseStartLine; i<msg.length; i++)
			{
				if (msg[i].matches("\\s*"))
					break;
				
				if (i>innermostCauseStartLine)
					sb.append("\n");
				sb.append(msg[i]);
			}
			return sb.toString();
		}
		
		return null;
	}
	
	
	public static String interpretJavaUDFError(String[] msg)
	{
		boolean isJavaUDF = false;
		
		// scan the first few lines to see Java user code at the top of the stack trace
		for (int i=1; i<msg.length; i++) {
			// Only lines 1 and 2 are inspected, since line 0 is the exception text itself. A pig
			// or hadoop frame in either of them rules out a Java UDF even if line 1 already
			// matched.
			if (i>=3)
				break; // don't look beyond the first two lines, after with we're possibly in infrastructure code
			if (msg[i].contains("org.apache.pig") || msg[i].contains("org.apache.hadoop")) {
				// not really a Java UDF after all...? skip it, this isn't a heuristic that's perfect
				isJavaUDF = false;
				break;
			}
			// look for a pattern like "<whitespace>at <package>.<Class>"
			if (msg[i].matches(".*?at\\s+.*?\\..*"))
				isJavaUDF = true;
		}
		
		
		if (isJavaUDF) {
			// format and print the first few lines of the stack trace
			StringBuilder sb = new StringBuilder();
			sb.append("JAVA UDF ERROR: ");
			
			// Output is the exception line plus at most two frames.
			for (int i=0; i<msg.length; i++) {
				if (i>=3)
					break;
				if (i>0)
					sb.append("\n");
				sb.append(msg[i]);				
			}
			
			return sb.toString();
		}
		return null;
	}
	
	
}
