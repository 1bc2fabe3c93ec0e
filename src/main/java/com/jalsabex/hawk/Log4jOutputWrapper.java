package com.jalsabex.hawk;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * A PrintStream whose printed lines are logged at INFO through log4j, one log line per printed
 * line, instead of being written to the stream it is given.
 */
public class Log4jOutputWrapper extends PrintStream {

    /**
     * Each printed line becomes one INFO event from this logger, so that log lines from printed
     * text carry this class name.
     */
    private static final Logger LOG = Logger.getLogger(Log4jOutputWrapper.class);

    /**
     * Holds the bytes of the current line until a newline arrives. Text after the last newline is
     * never logged.
     */
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public Log4jOutputWrapper(OutputStream out) {
        // Autoflush is on, but both write methods are overridden, so printed bytes stay in the
        // line buffer and are never passed to out.
        super(out, true);
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            // a trailing carriage return belongs to the line break, not to the text
            String text = line.toString();
            LOG.info(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
            // Reset after logging so the next line starts empty. Consecutive newlines log empty
            // lines.
            line.reset();
        } else {
            // Bytes are decoded together when the line ends, using the default charset, so
            // multi-byte characters stay whole.
            line.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] buf, int off, int len) {
        // Bulk writes go through write(int) one byte at a time, so they split lines exactly as
        // single-byte writes do.
        for (int i = off; i < off + len; i++) {
            write(buf[i]);
        }
    }
}
