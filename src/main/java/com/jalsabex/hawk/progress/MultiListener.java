/*
 * Broadcasts each Pig and Hawk progress callback to a list of listeners, calling them one after
 * another in list order with the same arguments. The list is kept by reference, so later changes
 * to the caller's list show up here, and an empty list makes every method do nothing. No call
 * catches exceptions: if one listener throws, the loop ends and the exception propagates, so
 * listeners later in the list miss that event. The two-argument launch-completed call is routed
 * through the three-argument one, and the launch-failed call reaches only listeners of the
 * extended HawkProgressNotificationListener type.
 */
package com.jalsabex.hawk.progress;

import com.jalsabex.hawk.HawkScriptError;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.pig.PigServer;
import org.apache.pig.impl.plan.OperatorPlan;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.OutputStats;
import org.apache.pig.tools.pigstats.PigProgressNotificationListener;
import org.apache.pig.tools.pigstats.PigStats;

public class MultiListener implements HawkProgressNotificationListenerSuperInterface {
  
  private static final Log LOG = LogFactory.getLog(MultiListener.class);

  /**
   * The list passed in is stored, not copied; if it is null, each notification throws
   * NullPointerException when its loop starts.
   */
  protected List<HawkProgressNotificationListenerSuperInterface> listeners;  
  public MultiListener(List<HawkProgressNotificationListenerSuperInterface> listeners) {
    this.listeners = listeners;
  }

  /**
   * Listeners see each event in list order: the first element receives it before the second, and
   * so on.
   */
  public void launchStartedNotification(String scriptId, int numJobsToLaunch) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      l.launchStartedNotification(scriptId, numJobsToLaunch);
    }    
  }

  public void jobsSubmittedNotification(String scriptId, int numJobsSubmitted) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      l.jobsSubmittedNotification(scriptId, numJobsSubmitted);
    }    
  }

  public void jobStartedNotification(String scriptId, String assignedJobId) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      l.jobStartedNotification(scriptId, assignedJobId);
    }
  }

  public void jobProgressNotifiation(String scriptId, RunningJob job) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      l.jobProgressNotifiation(scriptId, job);
    }
  } 

  public void jobFinishedNotification(String scriptId, JobStats jobStats) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      l.jobFinishedNotification(scriptId, jobStats);
    }    
  }

  public void jobFailedNotification(String scriptId, JobStats jobStats) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      l.jobFailedNotification(scriptId, jobStats);
    }    
  }

  /**
   * These two methods come from the base Pig interface, so the loop variable has that type, but
   * the same list elements are visited.
   */
  @Override
  public void outputCompletedNotification(String scriptId, OutputStats outputStats) {
    for (PigProgressNotificationListener l: this.listeners) {
      l.outputCompletedNotification(scriptId, outputStats);
    }    
  }

  @Override
  public void progressUpdatedNotification(String scriptId, int progress) {
    for (PigProgressNotificationListener l : this.listeners) {
      l.progressUpdatedNotification(scriptId, progress);
    }
  }

  public void launchCompletedNotification(String scriptId, int numJobsSucceeded, PigStats stats) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.launchCompletedNotification(scriptId, numJobsSucceeded, stats);
    }    
  }
  /**
   * Each listener receives only the three-argument call, with null stats. With two listeners, that
   * makes two calls in total, not one per overload.
   */
  @Override
  public void launchCompletedNotification(String scriptId, int numJobsSucceeded) {
    launchCompletedNotification(scriptId, numJobsSucceeded, null);
  }

  @Override
  public void illustrateBuildingPlanNotification(String scriptId) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.illustrateBuildingPlanNotification(scriptId);
    }    
  }
  @Override
  public void illustrateReadDataNotification(String scriptId) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.illustrateReadDataNotification(scriptId);
    }    
  }
  @Override
  public void illustratePruneDataNotification(String scriptId) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.illustratePruneDataNotification(scriptId);
    }    
  }
  @Override
  public void illustrateFinalizeResultsNotification(String scriptId) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.illustrateFinalizeResultsNotification(scriptId);
    }
  }
  @Override
  public void embeddedScriptCompletedNotification(String scriptId, boolean isSuccessful) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.embeddedScriptCompletedNotification(scriptId, isSuccessful);
    }
  }
  @Override
  public void pigServerStartupNotification(PigServer server) {     
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.pigServerStartupNotification(server);
    }
  }
  @Override
  public void planCompileStartNotification(LogicalPlan plan) {     
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.planCompileStartNotification(plan);
    }
  }
  @Override
  public void planCompileCompleteNotification(LogicalPlan plan) {     
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.planCompileCompleteNotification(plan);
    }
  }
  
  /**
   * This method is not in the shared interface, so listeners that are not
   * HawkProgressNotificationListener instances are skipped without notice.
   */
  public void launchFailedToStartNotification(HawkScriptError error, String scriptId, Integer returnCode, Integer errorCode) {
    for (HawkProgressNotificationListenerSuperInterface l : this.listeners) {
      if (l instanceof HawkProgressNotificationListener) {
        ((HawkProgressNotificationListener)l).launchFailedToStartNotification(error, scriptId, returnCode, errorCode);
      }
    }
  }
  /**
   * Every listener gets the same plan object, so changes one listener makes to it are visible to
   * those after it.
   */
  @Override
  public void initialPlanNotification(String scriptId, OperatorPlan<?> plan) {
    for (HawkProgressNotificationListenerSuperInterface l: this.listeners) {
      l.initialPlanNotification(scriptId, plan);
    }
  }
  
}
