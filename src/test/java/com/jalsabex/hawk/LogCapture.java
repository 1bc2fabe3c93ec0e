/*
 * Log4j appender that adds itself to one logger when built and keeps every event that logger hands
 * it, until close removes it again. Messages are read back as strings, String.valueOf turning a
 * null message into "null", and text joins them with newlines.
 */
package com.jalsabex.hawk;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helper: keeps the events logged through one logger until closed.
 */
public class LogCapture extends AppenderSkeleton {

    private final Logger logger;
    public final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

    public LogCapture(Class<?> loggerClass) {
        logger = Logger.getLogger(loggerClass);
        logger.addAppender(this);
    }

    public List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (LoggingEvent event : events) {
            messages.add(String.valueOf(event.getMessage()));
        }
        return messages;
    }

    public String text() {
        return String.join("\n", messages());
    }

    @Override
    protected void append(LoggingEvent event) {
        events.add(event);
    }

    @Override
    public void close() {
        logger.removeAppender(this);
    }

    @Override
    public boolean requiresLayout() {
        // Events are stored whole, so no layout is needed to format them.
        return false;
    }
}
