/*
 * Turns Lipstick status and error reports into Hawk events. Every path ends in publishEvent, which
 * tags the data with the current Pig ScriptState id and passes it to the HawkProgressEventHandler
 * with null counters and outputs. An S3 write becomes a two-field event. An error becomes a
 * three-field lipstick_error event, and each PPNLErrorHandler callback is reported as such an
 * error with one fixed message.
 */
package com.jalsabex.hawk.progress;

import com.google.common.collect.Maps;
import com.netflix.lipstick.listeners.PPNLErrorHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.pig.tools.pigstats.ScriptState;

public class LipstickPublisher implements PPNLErrorHandler {

  public static final String EVENT_TYPE_LIPSTICK_ERROR = "lipstick_error";

  protected HawkProgressEventHandler hawkHandler;

  public LipstickPublisher(HawkProgressEventHandler hawkHandler) {
    this.hawkHandler = hawkHandler;
  }

  public void publishEvent(String eventType, Map encodedEvent) {
    // The script id is read when the event is published, so the event is attributed to whichever
    // ScriptState is current at that moment.
    hawkHandler.handleEvent(eventType, ScriptState.get().getId(), encodedEvent, null, null);
  }

  public void publishPostedToS3Event(String eventType, String objectVersion, String jobId) {
    Map<String, Object> event = Maps.newHashMap();
    event.put("object_version", objectVersion);
    event.put("job_id", jobId);
    this.publishEvent(eventType, event);
  }

  /**
   * The map carries the caller's message, the exception's toString and its full stack trace, so a
   * handler sees the cause without this process's log.
   */
  public void error(String errorMessage, Exception e) {
    HashMap<String, String> errorMap = new HashMap<String, String>();
    errorMap.put("error_message", errorMessage);
    errorMap.put("exception_message", e.toString());
    errorMap.put("stacktrace", ExceptionUtils.getStackTrace(e));
    this.publishEvent(EVENT_TYPE_LIPSTICK_ERROR, errorMap);
  }
  public void handleUnhanldedPPNLException(Exception e) {
    this.error("Unhandled Exception in LipstickPPNL", e);
  }

  /**
   * All seven error callbacks produce the same message, so which notification failed shows only in
   * the exception and stack trace.
   */
  @Override
    public void handlePlanGeneratorsError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
  @Override
    public void handleInitialPlanNotificationError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
  @Override
    public void handleJobStartedNotificationError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
  @Override
    public void handleJobFinishedNotificationError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
  @Override
    public void handleJobFailedNotificationError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
  @Override
    public void handleProgressUpdatedNotificationError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
  @Override
    public void handleLaunchCompletedNotificationError(Exception e) {
      handleUnhanldedPPNLException(e);
    }
}
