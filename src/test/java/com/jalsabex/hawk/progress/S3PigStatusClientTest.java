/*
 * Checks S3PigStatusClient against an S3Client subclass that records each destination URL and
 * answers from a fixed sequence: a version, null, an IOException, then another version. Status
 * saves go to the run URL and sample output to the data URL. The LipstickPublisher around a
 * HawkProgressEventHandler logs one JSON event per written version or caught error, and LogCapture
 * collects these for Jackson to parse back.
 */
package com.jalsabex.hawk.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalsabex.hawk.LogCapture;
import com.jalsabex.hawk.messaging.S3Client;
import com.netflix.lipstick.model.P2jPlanStatus;
import com.netflix.lipstick.model.P2jSampleOutputList;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pig.tools.pigstats.ScriptState;
import org.apache.pig.tools.pigstats.mapreduce.MRScriptState;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class S3PigStatusClientTest {

    @Test
    public void anEventGoesOutOnlyForAWrittenVersionAndErrorsArePublishedNotThrown() throws Exception {
        // ScriptState is started so the published events can carry script-1 as their script_id.
        ScriptState.start(new MRScriptState("script-1"));
        final List<URL> written = new ArrayList<URL>();
        // Answers are used in call order, so the three status saves get v1, null and the
        // exception, and the sample save gets v2.
        final Iterator<Object> answers = Arrays.<Object>asList("v1", null, new IOException("connection refused"), "v2").iterator();
        S3Client s3 = new S3Client() {
            @Override
            public String writeObjectToS3(URL destUrl, Object reqobj) throws IOException {
                written.add(destUrl);
                Object answer = answers.next();
                // The exception is thrown after the URL is recorded, so a failed write still
                // appears in written.
                if (answer instanceof IOException) {
                    throw (IOException) answer;
                }
                return (String) answer;
            }
        };
        S3PigStatusClient client = new S3PigStatusClient("http://localhost/b/run", "http://localhost/b/data",
                new LipstickPublisher(new HawkProgressEventHandler()), s3);
        LogCapture log = new LogCapture(HawkProgressEventHandler.class);
        try {
            client.saveStatus("uuid", new P2jPlanStatus());
            client.saveStatus("uuid", new P2jPlanStatus());
            client.saveStatus("uuid", new P2jPlanStatus());
            client.saveSampleOutput("uuid", "job_1", new P2jSampleOutputList());
        } finally {
            log.close();
        }

        assertEquals(Arrays.asList(new URL("http://localhost/b/run"), new URL("http://localhost/b/run"),
                new URL("http://localhost/b/run"), new URL("http://localhost/b/data")), written);
        // Four writes give three events, since the null version from the second save publishes
        // nothing.
        assertEquals(3, log.events.size());
        Map<?, ?> update = new ObjectMapper().readValue(log.messages().get(0), Map.class);
        assertEquals("lipstick_update_run", update.get("event_type"));
        assertEquals("v1", update.get("object_version"));
        assertEquals("script-1", update.get("script_id"));
        // The IOException comes out as a lipstick_error event with its toString as
        // exception_message and no version, and saveStatus returned normally because the sample
        // save still ran.
        Map<?, ?> error = new ObjectMapper().readValue(log.messages().get(1), Map.class);
        assertEquals("lipstick_error", error.get("event_type"));
        assertEquals("Exception posting lipstick event", error.get("error_message"));
        assertEquals("java.io.IOException: connection refused", error.get("exception_message"));
        assertNull(error.get("object_version"));
        Map<?, ?> sample = new ObjectMapper().readValue(log.messages().get(2), Map.class);
        assertEquals("lipstick_sample_data", sample.get("event_type"));
        assertEquals("job_1", sample.get("job_id"));
    }
}
