/*
 * Extends the library's Lipstick listener so it also fits the Hawk listener interface, writing
 * plans and status to S3 and reporting failures through a LipstickPublisher. Pig's callbacks drive
 * it in order: pigServerStartupNotification passes the PigContext to the base class,
 * planCompileStartNotification captures a generator for the unoptimized plan, and
 * planCompileCompleteNotification builds the optimized one and hands both to the base class.
 * initClients lazily adds one S3-backed client. Each step catches its own exceptions, then logs
 * and publishes them instead of letting them reach the caller.
 */
package com.jalsabex.hawk.progress;

import com.netflix.lipstick.P2jPlanGenerator;
import com.netflix.lipstick.pigtolipstick.BasicP2LClient;

import java.net.MalformedURLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.pig.PigServer;
import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.tools.pigstats.PigStats;

/**
 * Lipstick PPNL that posts its plans through an S3-backed client and reports
 * errors through a LipstickPublisher.
 */

public class LipstickPPNL extends com.netflix.lipstick.listeners.LipstickPPNL
  implements HawkProgressNotificationListenerSuperInterface {

  private static Log log = LogFactory.getLog(LipstickPPNL.class);

  protected P2jPlanGenerator unoptimizedPlanGenerator;

  /**
   * Names of JVM system properties that initClients reads for the plan and sample-data destination
   * URLs.
   */
  private static final String LIPSTICK_RUN_S3URL = "LIPSTICK_RUN_S3URL";
  private static final String LIPSTICK_DATA_URL = "LIPSTICK_DATA_URL";

  /**
   * One publisher serves the error-handler registration in the constructor, the S3 client built in
   * initClients, and every catch block in this class.
   */
  protected LipstickPublisher publisher = new LipstickPublisher(
      new HawkProgressEventHandler());

  /**
   * Since LipstickPublisher implements PPNLErrorHandler, registering it here makes it a receiver
   * of the base listener's error callbacks.
   */
  public LipstickPPNL() {
    addErrorHandler(publisher);
  }

  // method to initialize clients if they haven't been initialized yet
  protected void initClients() {

    // create the S3-backed client if no clients exist yet
    if (clients.isEmpty()){

      log.info("Initailizing BasicP2LClient with a S3PigStatusClient backend");

      try {

        // Values are trimmed. If either is missing or not a valid URL, building the client throws,
        // the failure is logged and published, and clients stays empty, so a later initClients
        // call tries again.
        String planUrl = System.getProperty(LIPSTICK_RUN_S3URL, "").trim();
        String dataUrl = System.getProperty(LIPSTICK_DATA_URL, "").trim();

        BasicP2LClient client = createS3BackedClient(planUrl, dataUrl, publisher);
        clients.add(client);

      } catch (Exception e) {

        String msg = "Error creating PigStatusClient";
        log.error(msg, e);
        publisher.error(msg, e);
      }

    }

  }

  /**
   * Protected so a subclass can substitute the status client; the S3PigStatusClient constructor
   * parses both strings and throws MalformedURLException for a bad value.
   */
  protected BasicP2LClient createS3BackedClient(String planUrl, String dataUrl,
      LipstickPublisher publisher) throws MalformedURLException {

    S3PigStatusClient s3StatusClient = new S3PigStatusClient(planUrl, dataUrl, publisher);
    BasicP2LClient client = new BasicP2LClient(s3StatusClient);
    return client;
  }

  public void pigServerStartupNotification(PigServer server) {
    log.info("Setting PigContext on the LipstickPPNL");
    try {
      setPigContext(server.getPigContext());

    } catch (Exception e) {
      String msg = "Error setting PigContext";
      log.error(msg, e);
      publisher.error(msg, e);
    }
  }

  public void planCompileStartNotification(LogicalPlan plan) {
    // The generator is kept in a field because planCompileCompleteNotification needs it later; if
    // this step fails, the field keeps its previous value, which is null before any success.
    try {
      // get the unoptimized plan
      unoptimizedPlanGenerator = createP2jPlanGenerator(plan);
      log.info("Grabbing the unoptimized plan to be given to the PPNL later");

    } catch (Exception e) {
      String msg = "Error creating P2jPlanGenerator for unoptimized plan";
      log.error(msg, e);
      publisher.error(msg, e);
    }
  }

  public void planCompileCompleteNotification(LogicalPlan plan) {

    P2jPlanGenerator optimizedPlanGenerator;
    // Returning early on failure means setPlanGenerators is never called without an optimized
    // generator.
    try {

      // get the optimized plan
      optimizedPlanGenerator = createP2jPlanGenerator(plan);
      log.info("Optimized Plan Generator Created");

    } catch (Exception e) {
      String msg = "Error creating P2jPlanGenerator for optimized plan";
      log.error(msg, e);
      publisher.error(msg, e);
      return;
    }

    // Both generators go to the base class in one call; the final log line is reached only when
    // both steps have succeeded.
    try {

      // pass the plans to the PPNL
      setPlanGenerators(unoptimizedPlanGenerator, optimizedPlanGenerator);

    } catch (Exception e) {
      String msg = "Error setting PlanGenerators";
      log.error(msg, e);
      publisher.error(msg, e);
      return;
    }

    log.info("Plan generators given to PPNL, clients should be initialized");
  }

  protected P2jPlanGenerator createP2jPlanGenerator(LogicalPlan plan) throws FrontendException {
    return new P2jPlanGenerator(plan);
  }

  /************************************************************************************
   * PIG PROGRESS NOTIFICATION LISTENER METHODS
   */

  public void jobProgressNotifiation(String scriptId, RunningJob job) {
    // do nothing
  }

  /**
   * The illustrate and embedded-script callbacks, like job progress above, are accepted and
   * ignored.
   */
  public void illustrateBuildingPlanNotification(String scriptId) {
    // do nothing
  }

  public void illustrateReadDataNotification(String scriptId) {
    // do nothing
  }

  public void illustratePruneDataNotification(String scriptId) {
    // do nothing
  }

  public void illustrateFinalizeResultsNotification(String scriptId) {
    // do nothing
  }

  public void embeddedScriptCompletedNotification(String scriptId, boolean isSuccessful) {
    // do nothing
  }

  /**
   * The PigStats argument is dropped and the call goes to the two-argument version from the base
   * listener; any exception it throws is logged and published rather than rethrown.
   */
  public void launchCompletedNotification(String scriptId, int numJobsSucceeded, PigStats pigStats) {
    try {
      // delegate to the Lipstick implementation, trapping exceptions
      launchCompletedNotification(scriptId, numJobsSucceeded);

    } catch (Exception e) {
      String msg = "Error handling launchCompletedNotification";
      log.error(msg, e);
      publisher.error(msg, e);
    }
  }
  
}
