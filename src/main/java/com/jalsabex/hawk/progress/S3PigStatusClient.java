/*
 * Implements Lipstick's PigStatusClient by writing each plan, status or sample-output object to S3
 * through S3Client, then publishing an event with the object's version. Plans and status updates
 * go to planUrl and sample output to dataUrl. All three save methods end in the four-argument
 * postEvent. It publishes only when the write returns a version and reports any exception through
 * the publisher instead of throwing.
 */
package com.jalsabex.hawk.progress;

import com.jalsabex.hawk.messaging.S3Client;
import com.netflix.lipstick.model.P2jPlanPackage;
import com.netflix.lipstick.model.P2jPlanStatus;
import com.netflix.lipstick.model.P2jSampleOutputList;
import com.netflix.lipstick.pigstatus.PigStatusClient;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PigStatusClient interface implementation that writes the Lipstick objects
 * to S3 and publishes an event for each successful write.
 */
public class S3PigStatusClient implements PigStatusClient {

  private static Log log = LogFactory.getLog(S3PigStatusClient.class);

  // plans
  public static final String EVENT_TYPE_LIPSTICK_ADD_RUN = "lipstick_add_run";
  /**
   * There is one event type per save method: add_run for savePlan, update_run for saveStatus and
   * sample_data for saveSampleOutput.
   */
  public static final String EVENT_TYPE_LIPSTICK_UPDATE_RUN = "lipstick_update_run";

  // data
  public static final String EVENT_TYPE_LIPSTICK_SAMPLE_DATA = "lipstick_sample_data";


  protected URL planUrl;
  protected URL dataUrl;
  protected LipstickPublisher publisher;
  protected S3Client s3Client;

  public S3PigStatusClient(URL planUrl, 
      URL dataUrl,
      LipstickPublisher publisher,
      S3Client s3Client) {

    this.planUrl = planUrl;
    this.dataUrl = dataUrl;
    this.publisher= publisher;
    this.s3Client = s3Client;
  }    

  /**
   * Both URLs are parsed before delegating, so a malformed value throws MalformedURLException and
   * no object is built; the three-argument form below creates its own S3Client.
   */
  public S3PigStatusClient(String planUrl, String dataUrl,
      LipstickPublisher publisher,
      S3Client s3Client) throws MalformedURLException {
    this(new URL(planUrl), new URL(dataUrl), publisher, s3Client);
  }

  public S3PigStatusClient(String planUrl, String dataUrl,
      LipstickPublisher publisher) throws MalformedURLException {
    this(new URL(planUrl), new URL(dataUrl), publisher, new S3Client());
  }

  /**
   * The write's result is not used and the same string is always returned; saveStatus likewise
   * ignores its uuid, so plan and status both go to planUrl.
   */
  @Override
    public String savePlan(P2jPlanPackage plans) {
    log.info("Request to savePlan()");
    postEvent(planUrl, plans, EVENT_TYPE_LIPSTICK_ADD_RUN);
    return "";
  }

  @Override
    public void saveStatus(String uuid, P2jPlanStatus status) {
    log.info("Request to saveStatus()");
    postEvent(planUrl, status, EVENT_TYPE_LIPSTICK_UPDATE_RUN);
  }

  @Override
    public void saveSampleOutput(String uuid, String jobId, P2jSampleOutputList sampleOutputList) {
    log.info("Request to saveSampleOutput()");
    postEvent(dataUrl, sampleOutputList, jobId, EVENT_TYPE_LIPSTICK_SAMPLE_DATA);
  }

  /**
   * Plan and status writes use this overload, which puts a blank job id into the published event.
   */
  public void postEvent(URL destUrl, Object reqObj, String eventType) {
    postEvent(destUrl, reqObj, "", eventType);
  }

  /**
   * The result is the version returned by the write, or null if the write returned none or threw.
   * For example, a write that returns version v for job j publishes object_version v and job_id j
   * under the given event type.
   */
  protected String postEvent(URL destUrl, Object reqObj, String jobId, String eventType) {
    String objVersion = null;    
    try { 
      objVersion = s3Client.writeObjectToS3(destUrl, reqObj);
      if (null != objVersion) {
        publisher.publishPostedToS3Event(eventType, objVersion, jobId);
      }
    } catch (Exception e) {
      String msg = "Exception posting lipstick event";
      log.error(msg, e);
      publisher.error(msg, e);
    }
    return objVersion;
  }
}
