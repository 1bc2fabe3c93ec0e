/*
 * Serializes an object to JSON with Jackson and uploads it by HTTP PUT to a given URL. Failed
 * attempts are retried with growing pauses, and the version id the server sends back is returned.
 * writeObjectToS3 is the entry point, postVersionedS3ObjectWithRetries drives the retry loop, and
 * postVersionedS3Object performs one request.
 */
package com.jalsabex.hawk.messaging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;

public class S3Client {

    private static Log log = LogFactory.getLog(S3Client.class);

    /**
     * The loop runs retryCount from 0 through this value inclusive, so up to six PUT attempts are
     * made.
     */
    public static final int MAX_S3_PUT_RETRIES = 5;

    protected ObjectMapper om = new ObjectMapper();

    public String writeObjectToS3(URL destUrl, Object reqobj) throws IOException {
        String encodedObject = om.writeValueAsString(reqobj);
        log.info(String.format("Posting object in json form to '%s'", destUrl.toString()));
        log.debug("JSON Object: " + encodedObject);
        return postVersionedS3ObjectWithRetries(destUrl, encodedObject);
    }

    protected String postVersionedS3ObjectWithRetries(URL destUrl, String dataObject) throws IOException {
        IOException lastExcept = null;
        for (int retryCount = 0; retryCount <= MAX_S3_PUT_RETRIES; retryCount++) {
            if (0 == retryCount) {
                log.info("Attempting to PUT s3 object");
            } else {
                log.info("Retrying PUT of S3 object after previous failure");
            }

            try {
                String objVersion = postVersionedS3Object(destUrl, dataObject);
                // A reply that lacks a version header counts as a failure and is retried just like
                // an exception.
                if (null != objVersion) {
                    log.info(String.format("Successfully uploaded object to S3 after %s attempts", retryCount + 1));
                    return objVersion;
                } else {
                    log.warn("No object version returned from S3 object put");
                }
            } catch (IOException e) {
                // remembered so it can be rethrown if all attempts fail
                log.warn("Exception while PUTing S3 object", e);
                // Only the latest IOException is kept. Other exceptions, such as the
                // RuntimeException thrown for a non-200 reply, are retried but never rethrown. If
                // none of the failures was an IOException, the method ends by returning null.
                lastExcept = e;
            } catch (Exception e) {
                // just swallow and retry if appropriate
                log.warn("Exception while PUTing S3 object", e);
            }

            // Pauses double each round: 2, 4, 8, 16, 32 and 64 seconds for retryCount 0 to 5, and
            // a pause follows the final attempt as well.
            long retryDelaySeconds = (int) Math.pow(2, retryCount + 1);
            log.info(String.format("Object not posted, sleeping for %s seconds before retrying", retryDelaySeconds));
            try {
                // and sleep the process
                Thread.sleep(retryDelaySeconds * 1000L);
            } catch (InterruptedException e) {
                // An interrupt only cuts the current pause short; the loop carries on with the
                // next attempt.
                log.warn("Sleeping thread was interrupted", e);
            }
        }
        log.error(String.format("Failed to upload object to S3 after %s attempts, giving up", MAX_S3_PUT_RETRIES));
        if (null != lastExcept)
            throw lastExcept;
        return null;
    }

    protected String postVersionedS3Object(URL destUrl, String dataObject) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) destUrl.openConnection();

        connection.setDoOutput(true);
        connection.setRequestMethod("PUT");

        // The body is written as UTF-8, and the writer is closed before the response is read,
        // which completes the request.
        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);

        out.write(dataObject);
        out.close();

        log.info("HTTP Response Message: " + connection.getResponseMessage());

        int respCode = connection.getResponseCode();
        // Any code other than exactly 200 is treated as a failure, including other 2xx codes.
        if (HttpURLConnection.HTTP_OK != respCode) {
            String msg = String.format("Expected 200 reponse code from object post, but received '%s'; ", respCode);
            // we get a more detailed error message-- so grab it and
            // throw it in with the other message so we can see it.
            Scanner s = new Scanner(connection.getErrorStream()).useDelimiter("\\A");
            // The Scanner's \A delimiter makes next() return the whole error body as a single
            // token, so the full server text is attached to the exception message.
            if (s.hasNext())
                msg += "Server Provided Error Message: " + s.next();
            s.close();
            connection.disconnect();
            throw new RuntimeException(msg);
        }

        // getHeaderField returns null when the reply has no such header, and the retry loop treats
        // that as a failed attempt.
        String objVersion = connection.getHeaderField("x-amz-version-id");
        log.info(String.format("Posted Object Version Identifier: '%s'", objVersion));

        return objVersion;
    }
}
