/*
 * Defines the event-type names and the single callback through which Hawk progress events are
 * delivered. A caller passes a type string, the script id, an event-specific data map, and
 * optional counters and outputs maps. The constants are plain strings and handleEvent takes any
 * string, so callers may also send types defined elsewhere, such as LipstickPublisher's
 * lipstick_error and S3PigStatusClient's lipstick_* types. Nothing in this interface checks that a
 * type belongs to the list below.
 */
package com.jalsabex.hawk.progress;

import java.util.List;
import java.util.Map;

public interface IHawkProgressEventHandler {
  
  public static final String EVENT_TYPE_LAUNCH_STARTED = "launch_started";
  public static final String EVENT_TYPE_LAUNCH_COMPLETED = "launch_completed";
  public static final String EVENT_TYPE_LAUNCH_FAILED_TO_START = "launch_failed_to_start";
  
  public static final String EVENT_TYPE_JOB_STARTED = "job_started";
  public static final String EVENT_TYPE_JOB_PROGRESS = "job_progress";
  public static final String EVENT_TYPE_JOB_SUCCESS = "job_success";
  public static final String EVENT_TYPE_JOB_FAILURE = "job_failure";
  
  public static final String EVENT_TYPE_ILLUSTRATE_BUILD_PLAN = "illustrate_build_plan";
  public static final String EVENT_TYPE_ILLUSTRATE_READ_DATA = "illustrate_read_data";
  public static final String EVENT_TYPE_ILLUSTRATE_PRUNE_DATA = "illustrate_prune_data";
  public static final String EVENT_TYPE_ILLUSTRATE_FINALIZE_RESULTS = "illustrate_finalize_results";
  public static final String EVENT_TYPE_EMBEDDED_SCRIPT_COMPLETED = "embedded_script_completed";
  public static final String EVENT_TYPE_RUN_PIG_PROPERTIES = "pig_run_properties";
  public static final String EVENT_TYPE_RUN_USER_PROPERTIES = "user_run_properties";
  
  /**
   * counters and outputs may be null, as LipstickPublisher always passes null for both.
   */
  public void handleEvent(String eventType, String scriptId, Map<String, Object> eventData,
      Map<String,Object> counters, List<Map<String,Object>> outputs);
  
}
