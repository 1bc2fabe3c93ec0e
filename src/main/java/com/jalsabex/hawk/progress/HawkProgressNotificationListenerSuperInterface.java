package com.jalsabex.hawk.progress;

import org.apache.hadoop.mapred.RunningJob;
import org.apache.pig.PigServer;
import org.apache.pig.impl.plan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.tools.pigstats.PigProgressNotificationListener;
import org.apache.pig.tools.pigstats.PigStats;

/**
 * Pig progress listener extended with notifications for illustrate phases, embedded scripts,
 * server startup and plan compilation, so one listener can be fanned out by MultiListener.
 */
public interface HawkProgressNotificationListenerSuperInterface extends PigProgressNotificationListener {

  
      /**
       * Called once an embedded script ends; isSuccessful is false when the script failed.
       */
      public void embeddedScriptCompletedNotification(String scriptId, boolean isSuccessful);
      /**
       * All the jobs,
       * numJobsSucceeded - the number of success jobs
       * @param scriptId
       */
      public void launchCompletedNotification(String scriptId, int numJobsSucceeded, PigStats pigStats);
      
      /**
       * Notifies the progress of hadoop jobs
       * @param scriptId
       * @param job
       */
      public void jobProgressNotifiation(String scriptId, RunningJob job);
      /**
       * When illustrate is started building the plan, this is notified
       * @param scriptId
       */
      public void illustrateBuildingPlanNotification(String scriptId);
      /**
       * When illustrate is reading data, this is notified
       * @param scriptId
       */
      public void illustrateReadDataNotification(String scriptId);
      /**
       * When illustrate is pruning data, this is notified
       * @param scriptId
       */
      public void illustratePruneDataNotification(String scriptId);
      /**
       * When illustrate is finalizing the results, this is notified
       */
      public void illustrateFinalizeResultsNotification(String scriptId);
      
      /**
       * Gives listeners the PigServer before any plan is compiled, so they can read its
       * PigContext.
       */
      public void pigServerStartupNotification(PigServer server);

      /**
       * Receives the logical plan before optimization; paired with
       * planCompileCompleteNotification, which receives the optimized plan.
       */
      public void planCompileStartNotification(LogicalPlan plan);
      
      public void planCompileCompleteNotification(LogicalPlan plan);
      
      /**
       * Called when a MR launch completed, and bubbles back the number of successful jobs
       * @param numJobsSucceeded
       */
      public void launchCompletedNotification(String scriptId, int numJobsSucceeded);


  
      /**
       * Gives us a chance to grab the associated MroperPlan, used to define how we map projects
       * to the logical plan
       * @param scriptId
       * @param plan
       */
      public void initialPlanNotification(String scriptId, OperatorPlan<?> plan);
      
}
