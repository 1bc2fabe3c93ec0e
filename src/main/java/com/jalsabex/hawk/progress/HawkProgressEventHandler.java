/*
 * Turns job progress events into log output. handleEvent copies the incoming event map, trims
 * oversized error text, and stamps the copy with type, script id and time. It then logs the event
 * as JSON, or as a formatted message chosen by event type when the pig.events.logformat system
 * property is exactly humanreadable after trimming. The human-readable path keeps state across
 * calls: a job-started event resets task numbers, last percentages and record counts, progress
 * events update them, and success and failure events read them. The output is therefore only
 * consistent when one job's events reach the same instance in order.
 */
package com.jalsabex.hawk.progress;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Default handler for job progress events.  Logs the events either as JSON or in human readable form.
 */
public class HawkProgressEventHandler implements IHawkProgressEventHandler {

	private static final Log LOG = LogFactory.getLog(HawkProgressEventHandler.class);

    /**
     * Set whenever a map or reduce progress line is logged and cleared on job start. Success and
     * failure messages then begin with a newline to separate them from the progress lines.
     */
    private boolean anyProgressLogged = false;  // whether any progress was logged in last script run

    private int lastMapProgress = 0; // track map progress
    /**
     * mapTask and reduceTask are one-based task numbers shown in progress lines. They advance when
     * the reported percentage drops, which is read as the start of another task.
     */
    private int mapTask = 1;

    private int lastReduceProgress = 0; // track reduce progress
    private int reduceTask = 1;

    // used to print successful job stats if reporting is absent
    private long lastNumMapInputRecords = 0;
    private long lastNumMapOutputRecords = 0;
    /**
     * Holds the map output count, replaced by the reduce output count whenever a reduce reports
     * it. It is used as the stored record count when a job succeeds with exactly one output.
     */
    private long lastOverallOutputRecords;

    /**
     * Character limits: MESSAGE__MAX_LENGTH caps error_message plus stack_trace in
     * getOutboundEvent, and JSON__MAX_LENGTH caps the serialized event in jsonifyEvent.
     */
    protected int MESSAGE__MAX_LENGTH = 18 * 1000;
    protected int JSON__MAX_LENGTH = 23 * 1000;

    /**
     * An error message equal to this text carries no detail, so logJobFailureHumanReadable leaves
     * it out of the failure line.
     */
    public static final String JOB_FAILURE_RUNTIME_EXCEPTION_STR = "Job failed!";

	private ObjectMapper mapper = new ObjectMapper();

	public void handleEvent(String eventType, String scriptId,
			Map<String, Object> event,
			Map<String, Object> counters,
			List<Map<String, Object>> outputs) {

		Map<String, Object> outboundEvent = getOutboundEvent(eventType, scriptId, event,
				counters, outputs);

		// Only the exact value humanreadable selects formatted output; blank, machinereadable or
		// any other value falls through to JSON.
		String event_handle_method = System.getProperty("pig.events.logformat", "").trim();
		
		if (event_handle_method.equals("humanreadable")){
			emitEventHumanReadable(outboundEvent);
		} else if (event_handle_method.equals("machinereadable")) {
			emitEventMachineReadable(outboundEvent);
		} else if (event_handle_method.equals("")) {
			emitEventMachineReadable(outboundEvent);
		} else {
			emitEventMachineReadable(outboundEvent);
		}
	}
	
	public void emitEventMachineReadable(Map<String, Object> outboundEvent)
	{
		try { 
			LOG.info(jsonifyEvent(outboundEvent));
		} catch (IOException e) {
			// Serialization failures are logged together with the event rather than passed on to
			// the caller.
			LOG.warn("Error serializing hawk event: " + outboundEvent, e);
		}
	}
	/**
	 * Serializes the full event first, then sheds counters, then outputs, re-serializing after
	 * each step. For example, a 30,000-character event whose counters take 10,000 characters
	 * shrinks to about 20,000 and is returned. No trimming beyond outputs is done, so the result
	 * can still exceed the limit.
	 */
	protected String jsonifyEvent(Map<String, Object> outboundEvent) throws IOException, JsonGenerationException, JsonMappingException {
	    String json = mapper.writeValueAsString(outboundEvent);
	    if (json.length() > JSON__MAX_LENGTH) {	        
	        // json is too big, try removing counters
	        // posting incorrect counters is preferable to not posting job status.
	        Map<String, Object> emptyCounters = Maps.newHashMap();
	        // This writes into the caller's map, so the event keeps the emptied counters (and
	        // outputs) after the call.
	        outboundEvent.put("counters", emptyCounters);
	        json = mapper.writeValueAsString(outboundEvent);
	        
	        if (json.length() > JSON__MAX_LENGTH) {
	            // json is still too big. This may be impossible, but to be safe remove the outputs too
	            List<Map<String, Object>> outputs = Lists.newArrayList();
	            outboundEvent.put("outputs", outputs);
	            json = mapper.writeValueAsString(outboundEvent);
	        }
	    }
	    return json;
	}
	/**
	 * Returns valOnNull both when the field is absent and when it maps to null. Other values go
	 * through toString, so numbers come back as their decimal text.
	 */
	private String getFieldAsStringIfExists(Map<String,Object> outboundEvent, String field, String valOnNull)
	{
		Object eventField = outboundEvent.get(field);
		if (eventField==null)
			return valOnNull;
		else
			return eventField.toString();
	}
	public void emitEventHumanReadable(Map<String, Object> outboundEvent)
	{
		String eventType = getFieldAsStringIfExists(outboundEvent, "event_type", null);
		// Events without a type are logged as errors and dropped. Unknown types fall through every
		// branch and produce no output.
		if (eventType==null) {
			// must at least have an event_type field for us to process the event
			LOG.error("Recieved event with no event_type field");
			return;
		}
		if (eventType.equals(EVENT_TYPE_LAUNCH_STARTED)) {
			logLaunchStartedHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_LAUNCH_COMPLETED)) {
			logLaunchCompletedHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_LAUNCH_FAILED_TO_START)) {
			logLaunchFailedToStartHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_JOB_STARTED)) {
			logJobStartedHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_JOB_PROGRESS)) {
			logJobProgressHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_JOB_SUCCESS)) {
			logJobSuccessHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_JOB_FAILURE)) {
			logJobFailureHumanReadable(outboundEvent);
		} else if (eventType.equals(EVENT_TYPE_ILLUSTRATE_BUILD_PLAN)) {
			LOG.info("Illustrate: building execution plan...");
		} else if (eventType.equals(EVENT_TYPE_ILLUSTRATE_READ_DATA)) {
			LOG.info("Illustrate: fetching data sample...");
		} else if (eventType.equals(EVENT_TYPE_ILLUSTRATE_PRUNE_DATA)) {
			LOG.info("Illustrate: pruning redundant data...");
		} else if (eventType.equals(EVENT_TYPE_ILLUSTRATE_FINALIZE_RESULTS)) {
			LOG.info("Illustrate: finalizing results...\n");
		}		
	}
	
	public void logLaunchStartedHumanReadable(Map<String, Object> outboundEvent)
	{
		// The noun is job only when num_jobs renders as exactly 1. A missing count prints as
		// unknown # of jobs.
		LOG.info(String.format("\nLaunching Pig: %s %s scheduled\nFull logs will be written to logs/local-pig.log",getFieldAsStringIfExists(outboundEvent, "num_jobs", "unknown # of"), getFieldAsStringIfExists(outboundEvent, "num_jobs", "").equals("1")? "job" : "jobs" ));
	}
	
	public void logLaunchCompletedHumanReadable(Map<String, Object> outboundEvent)
	{
		// duration is taken as milliseconds and has to be a Long when present, given the cast.
		Long duration = (Long)outboundEvent.get("duration");
		String durationPhrase = "an unknown amount of time";
		if (duration!=null) {
			// Integer division plus one: 2500 ms prints 3 seconds, and an exact 2000 ms also
			// prints 3 seconds.
			durationPhrase = String.format("%d seconds", duration/1000 + 1); // +1 because we want to round up
		}
		LOG.info(String.format("\nPig run completed in %s. %s/%s jobs successful.\n",
				durationPhrase,
				getFieldAsStringIfExists(outboundEvent,"num_jobs_succeeded", "?"),
				getFieldAsStringIfExists(outboundEvent,"num_jobs", "?")));

	}
	
	public void logLaunchFailedToStartHumanReadable(Map<String, Object> outboundEvent)
	{
		String error_message = getFieldAsStringIfExists(outboundEvent,"error_message", "");
		// An empty error_message and a missing one both end up as unknown error.
		if (error_message.length()==0)
			error_message = "unknown error";
		LOG.error("Launch failed to start! Error: " + error_message);
	}
	
	public void logJobStartedHumanReadable(Map<String, Object> outboundEvent)
	{
	    // Resets all per-job tracking so that task numbers and record-count comparisons start over
	    // for the new job.
	    anyProgressLogged = false;
	    
		// reset progress trackers for any previously running jobs
		mapTask = 1;
		lastMapProgress = 0;
		lastNumMapInputRecords = 0;
		lastNumMapOutputRecords = 0;
		reduceTask = 1;
		lastReduceProgress = 0;
		lastOverallOutputRecords = 0;		

		LOG.info(String.format("\nStarting job %s",getFieldAsStringIfExists(outboundEvent,"job_id", "")));
	}
	public void logJobProgressHumanReadable(Map<String, Object> outboundEvent)
	{

		// The casts assume counters maps names to values, the progress values are Integers and the
		// record counters are Longs. A phase whose progress is zero or missing prints nothing and
		// keeps its tracking unchanged.
		Map<String, Object> counters = (Map<String, Object>)outboundEvent.get("counters");
		Integer mapProgress = (Integer)outboundEvent.get("map_progress");
		Integer reduceProgress = (Integer)outboundEvent.get("reduce_progress");

		// print percent & size of map task
		// We do these in a series of if-statements rather than if-elseif because in rare cases, no info
		// might be available. We should handle the case where we have info for just map, reduce or both
		// in a complete robust fashion.
		if (mapProgress != null && mapProgress > 0) {
	        anyProgressLogged = true;

	        // A drop in percentage, for example 80 then 10, is read as a new task and moves the
	        // label from Map 001 to Map 002.
	        if (mapProgress < lastMapProgress) {
				// new task started on the cluster, with the same % complete
				mapTask++;
			}
			lastMapProgress = mapProgress;

			if (counters != null) {
				Long numMapInputRecords = (Long)counters.get("Map-Reduce_Framework--Map_input_records");
				Long numMapOutputRecords = (Long)counters.get("Map-Reduce_Framework--Map_output_records");
				// With both record counters present, a line is logged only when either count grew
				// since the last logged line, so repeated polls with unchanged counts print
				// nothing. Without them, the bare percentage is logged on every event.
				if (numMapInputRecords != null && numMapOutputRecords != null) {

					if (numMapInputRecords > lastNumMapInputRecords
							|| numMapOutputRecords > lastNumMapOutputRecords) {

						lastNumMapInputRecords = numMapInputRecords;
						lastNumMapOutputRecords = numMapOutputRecords;
						lastOverallOutputRecords = numMapOutputRecords; // in case
																		// the
																		// relations
																		// are
																		// stored
																		// but
																		// not
																		// reduced
						// The logic below dynamically generates a format string
						// that will print out the counters lined up nicely.
						// Without this, the output looks ragged.
						int maxLength = Math.max(numMapInputRecords.toString()
								.length(), numMapOutputRecords.toString()
								.length());

						// Example: input 12345 and output 99 give maxLength 5, so the input count
						// is padded to 6 and the output count to 5. Task 2 at 45% then starts with
						// Map 002:  45% followed by the aligned counts.
						StringBuilder formatStringBuilder = new StringBuilder();
						formatStringBuilder
								.append("Map %03d: %3d%%       ");
						formatStringBuilder.append("Input records: %");
						formatStringBuilder.append(maxLength + 1);
						formatStringBuilder.append("d\t");
						formatStringBuilder.append("Output records: %");
						formatStringBuilder.append(maxLength);
						formatStringBuilder.append("d");

						LOG.info(String.format(formatStringBuilder.toString(),
								mapTask, mapProgress, numMapInputRecords,
								numMapOutputRecords));
					}

				} else {
					LOG.info(String.format("Map %03d: %3d%%", mapTask,
							mapProgress));
				}
			} else {
				LOG.info(String.format("Map %03d: %3d%%", mapTask, mapProgress));
			}
		}
		
		if (reduceProgress != null && reduceProgress > 0) {
	        anyProgressLogged = true;

	        // Reduce tasks follow the same rule as map tasks: a falling percentage advances the
	        // task number.
	        if (reduceProgress < lastReduceProgress) {
				// new task started on the cluster, with the same % complete
				reduceTask++;
			}
			lastReduceProgress = reduceProgress;

			if (counters != null) {
				Long numReduceInputGroups = (Long)counters.get("Map-Reduce_Framework--Reduce_input_groups");
				Long numReduceInputRecords = (Long)counters.get("Map-Reduce_Framework--Reduce_input_records");
				Long numReduceOutputRecords = (Long)counters.get("Map-Reduce_Framework--Reduce_output_records");

				// When present, the reduce output count replaces the map output count for the
				// stored-records line, even if the other reduce counters are missing.
				if (numReduceOutputRecords != null)
					lastOverallOutputRecords = numReduceOutputRecords; // in case
																	// the
																	// relations
																	// are
																	// stored
																	// without a
																	// reduce
						
				if (numReduceInputGroups != null && numReduceInputRecords != null && numReduceOutputRecords != null) {
					
					// The logic below dynamically generates a format string
					// that will print out the counters lined up nicely.
					// Without this, the output looks ragged.
					int maxLength = Math.max(numReduceInputGroups.toString()
							.length(),
							Math.max(numReduceInputRecords.toString()
									.length(), numReduceOutputRecords
									.toString().length()));

					// Widths are maxLength+2, maxLength+1 and maxLength for groups, input and
					// output. Unlike the map branch, this line is logged on every progress event
					// whether or not the counts changed.
					StringBuilder formatStringBuilder = new StringBuilder();
					formatStringBuilder
							.append("Reduce %03d: %3d%%    ");
					formatStringBuilder.append("Input groups: %");
					formatStringBuilder.append(maxLength + 2);
					formatStringBuilder.append("d\t");
					formatStringBuilder.append("Input records: %");
					formatStringBuilder.append(maxLength + 1);
					formatStringBuilder.append("d\t");
					formatStringBuilder.append("Output records: %");
					formatStringBuilder.append(maxLength);
					formatStringBuilder.append("d");

					LOG.info(String.format(formatStringBuilder.toString(),
							reduceTask, reduceProgress, numReduceInputGroups,
							numReduceInputRecords, numReduceOutputRecords));
				} else {
					LOG.info(String.format("Reduce %03d: %3d%%", reduceTask,
							reduceProgress));
				}
			} else {
				LOG.info(String.format("Reduce %03d: %3d%%", reduceTask,
						reduceProgress));
			}

		}
			
	}
	public void logJobSuccessHumanReadable(Map<String, Object> outboundEvent)
	{
		// outputs is read as a list of maps carrying alias and location keys.
		List<Map<String,Object>> outputs = (List<Map<String,Object>>)outboundEvent.get("outputs");

		StringBuilder logBuilder = new StringBuilder();
		
		logBuilder.append(
				String.format("%sJob %s succeeded.\nAliases processed: %s\nFeatures used: %s",
						(anyProgressLogged?"\n":""),
						getFieldAsStringIfExists(outboundEvent,"job_id", ""),
						getFieldAsStringIfExists(outboundEvent,"aliases", "UNKNOWN"),
						getFieldAsStringIfExists(outboundEvent,"features", "UNKNOWN")));

		// There might exist multiple outputs
		if (outputs!=null) {
			int numOutputs = outputs.size();
			// Only a single output gets a record count, taken from lastOverallOutputRecords as
			// tracked by the progress events. With several outputs no count is printed, and an
			// empty list adds no line.
			if (numOutputs==1) {
				Map<String,Object> m = outputs.get(0);
				String alias = getFieldAsStringIfExists(m, "alias", "UNKNOWN");
				logBuilder.append(String.format("\nStored %d records from alias %s into %s", lastOverallOutputRecords, alias, getFieldAsStringIfExists(m, "location", "UNKNOWN LOCATION")));
			} else if (numOutputs>1) {
				// print a line for each alias
				for (Map<String,Object> m : outputs) {
					// Here a missing alias prints as null, unlike the single-output case, which
					// prints UNKNOWN.
					String alias = (String)m.get("alias");
					logBuilder.append(String.format("\nStored records from alias %s into %s", alias, getFieldAsStringIfExists(m, "location", "UNKNOWN LOCATION")));
				}
			}
		}
		
		LOG.info(logBuilder.toString());
	}
	
	public void logJobFailureHumanReadable(Map<String, Object> outboundEvent)
	{
		String job_id = getFieldAsStringIfExists(outboundEvent,"job_id", "UNKNOWN");
		String aliases = getFieldAsStringIfExists(outboundEvent,"aliases", "UNKNOWN");
		String error_message = getFieldAsStringIfExists(outboundEvent,"error_message", "unknown error");
		
		// The bare Job failed! text adds nothing beyond the headline, so only other messages get
		// the extra Error message line.
		if (error_message.equals(JOB_FAILURE_RUNTIME_EXCEPTION_STR)) {
			LOG.error(String.format("%sERROR: Job %s to process aliases %s failed.",
					(anyProgressLogged?"\n":""),
					job_id,
					aliases));
		} else {
			LOG.error(String.format("%sERROR: Job %s to process aliases %s failed.\nError message: %s",
					(anyProgressLogged?"\n":""),
					job_id,
					aliases,
					error_message));
		}
	}

	public Map<String, Object> getOutboundEvent(String eventType, String scriptId,
			Map<String, Object> event, Map<String, Object> counters,
			List<Map<String, Object>> outputs) {

		// Works on a shallow copy, so the truncation and the added keys leave the caller's map
		// unchanged.
		Map<String, Object> outboundEvent = Maps.newHashMap(event);

		if (outboundEvent.containsKey("error_message") && null != outboundEvent.get("error_message")) {
		    String errorMessage = outboundEvent.get("error_message").toString();
	        String stackTrace = (String)outboundEvent.get("stack_trace");
	        int combinedLength = errorMessage.length() + (stackTrace != null ? stackTrace.length() : 0);
	        // With the 18,000 limit, a 20,000-character message is cut to 18,000 and stack_trace
	        // is set to null. A 5,000-character message with a 15,000-character trace keeps the
	        // message and cuts the trace to 13,000.
	        if (combinedLength > MESSAGE__MAX_LENGTH) {
	            // String is too big, need to truncate.  If error_message > max, truncate it and remove stack trace
	            if (errorMessage.length() > MESSAGE__MAX_LENGTH) {
	                outboundEvent.put("error_message", errorMessage.substring(0, MESSAGE__MAX_LENGTH));
	                outboundEvent.put("stack_trace", null);
	            } else {
	                // We know the total combination of error message + stack trace is > max, but error_message isn't.  Truncate stack trace.
	                int newStackTraceLength = MESSAGE__MAX_LENGTH - errorMessage.length();
	                outboundEvent.put("stack_trace", stackTrace.substring(0, newStackTraceLength));
	            }
	        }
	    }
		
		// These keys are set after the copy, so they overwrite any same-named entries in the
		// incoming event. event_timestamp is in epoch milliseconds.
		outboundEvent.put("event_type", eventType);
		outboundEvent.put("script_id", scriptId);
		outboundEvent.put("event_timestamp", new Date().getTime());

		// Null counters or outputs leave in place any values the event already carried under those
		// keys.
		if (counters != null) {
			outboundEvent.put("counters", counters);
		}

		if (outputs != null) {
			outboundEvent.put("outputs", outputs);
		}

		return outboundEvent;
	}
}
