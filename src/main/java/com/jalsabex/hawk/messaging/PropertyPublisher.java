/*
 * Takes a snapshot of the current Pig script's properties as a string map, uploads it as JSON
 * through S3Client, and reports the upload's location and object version to a progress event
 * handler. By default the target URL comes from the PROPERTY_PUBLISH_S3_URL system property. The
 * URL is parsed once, in the constructor. publishProperties then relies on ScriptState.get()
 * returning the running script's state, both for the property snapshot and for the script id
 * attached to the event.
 */
package com.jalsabex.hawk.messaging;

import com.google.common.collect.Maps;
import com.jalsabex.hawk.progress.IHawkProgressEventHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pig.impl.PigContext;
import org.apache.pig.tools.pigstats.ScriptState;

public class PropertyPublisher {

    private static Log log = LogFactory.getLog(PropertyPublisher.class);

    private static final String PUBLISH_PROPERTIES_URL = "PROPERTY_PUBLISH_S3_URL";

    protected S3Client s3Client;

    protected IHawkProgressEventHandler handler;

    protected URL s3URL;

    public PropertyPublisher(IHawkProgressEventHandler handler) {
        this(handler, new S3Client(), System.getProperty(PUBLISH_PROPERTIES_URL));
    }

    public PropertyPublisher(IHawkProgressEventHandler handler, S3Client s3Client, String s3UrlString) {
        this.handler = handler;
        this.s3Client = s3Client;

        try {
            // A malformed URL string is only logged, and s3URL is left null for every later
            // publishProperties call.
            this.s3URL = new URL(s3UrlString);
        } catch (MalformedURLException e) {
            log.error(String.format("Exception creating url from '%s'", s3UrlString), e);
        }        
    }

    public void publishProperties(String propertiesType) {

        Map<String, Object> parameters = Maps.newHashMap();

        try {

            // Only IOException is caught here. The returned version can be null when every upload
            // attempt failed without an IOException, and that null is still reported in the event.
            String objVersion = s3Client.writeObjectToS3(s3URL, getCurrentProperties());

            parameters.put("s3_url", s3URL.toString());
            parameters.put("object_version", objVersion);

            String scriptID = ScriptState.get().getId();
            handler.handleEvent(propertiesType, scriptID, parameters, null, null);

        } catch (IOException e) {
            log.error("Error pushing pig properties back to worker", e);
        }
    }

    public Map<String, Object> getCurrentProperties() {

        PigContext ctx = ScriptState.get().getPigContext();

        Properties props = ctx.getProperties();

        Map<String, Object> mProps = Maps.newHashMap();

        // stringPropertyNames also includes names that come from the Properties defaults, so the
        // map holds the effective values, all as Strings.
        for (String pname : props.stringPropertyNames())
            mProps.put(pname, props.getProperty(pname));

        return mProps;
    }
}
