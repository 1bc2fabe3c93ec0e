package com.jalsabex.hawk;

import com.jalsabex.hawk.progress.HawkProgressNotificationListener;
import com.jalsabex.hawk.progress.HawkProgressNotificationListenerSuperInterface;
import com.jalsabex.hawk.progress.LipstickPPNL;
import com.jalsabex.hawk.progress.MultiListener;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pig.PigRunner;
import org.apache.pig.scripting.jython.JythonScriptEngine;
import org.apache.pig.tools.pigstats.PigStats;

/**
 * HawkMain
 *
 * The main entry point for running pig jobs. This should behave like a standard PigRunner, but
 * it has console based logging and we inject the Hawk specific PPNL.
 */
public class HawkMain extends PigRunner {

    private static Log LOG = LogFactory.getLog(HawkMain.class);

    private static final String FEATURE_FLAG_LIPSTICK_PPNL = "USE_LIPSTICK_PPNL";
    /**
     * The mere existence of this file on the local filesystem turns Lipstick off, even when its
     * property is set.
     */
    private static final String LIPSTICK_STOP_FILE = "/tmp/no_lipstick_ppnl";

    /**
     * Basically runs a pig job with our Hawk specific PPNL instead of the default one
     */
    public static PigStats runHawkPig(String[] args, MultiListener listener) {

        // Launch the pig job
        PigStats runStats = run(args, listener);

        // Implement non-standard notification error handling.
        // The returned PigStats can be nested, so look at the innermost one.
        PigStats actualStats = HawkProgressNotificationListener.getInnermostPigStats(runStats);

        // Handling below looks at the innermost stats. The caller still gets the outer runStats.
        if (actualStats != null) {

            Integer returnCode = actualStats.getReturnCode();
            if (returnCode.equals(ReturnCode.SUCCESS)) {
                LOG.info("Success! - No error expected.");
            } else if (returnCode.equals(ReturnCode.FAILURE)) {
                LOG.info("Failure! - Error should have logged already.");
            } else if (returnCode.equals(ReturnCode.PARTIAL_FAILURE)) {
                LOG.info("Partial Failure! Error should have beeen logged already.");
            } else {
                // Default case of which we don't know what to do with.
                HawkScriptError error = null;

                // Only return codes other than 0, 2 and 3 reach here. They are reported to the
                // listener as a launch failure, with the generic error when Pig kept no throwable.
                Throwable errorThrowable = actualStats.getErrorThrowable();
                if (errorThrowable != null) {
                    error = HawkScriptError.getHawkScriptError(errorThrowable);
                } else {
                    error = HawkScriptError.getDefaultHawkScriptError();
                }

                listener.launchFailedToStartNotification(error, actualStats.getScriptId(), actualStats.getReturnCode(), actualStats.getErrorCode());
            }
        } else {
            LOG.info("No status generated");
        }

        return runStats;
    }

    /**
     * Builds the listener that combines the Hawk PPNL and, if enabled, the Lipstick PPNL.
     */
    public static MultiListener makeListner() {
        ArrayList<HawkProgressNotificationListenerSuperInterface> listeners = new ArrayList<HawkProgressNotificationListenerSuperInterface>();

        // Always include the Hawk listener.
        listeners.add(new HawkProgressNotificationListener());

        // Include the Lipstick listener
        if (HawkMain.useLipstickPPNL()) {
            LOG.debug("Including Lipstick in list of PPNL's");
            // The flag is read under its prefixed name,
            // com.jalsabex.featureflags.collect_task_status_information, but set for Lipstick
            // under the bare name.
            if (FeatureFlag.isEnabled("collect_task_status_information")) {
                LOG.info("Setting flag to instruct Lipstick to collect task level information");
                System.setProperty("collect_task_status_information", "true");
            } else {
                LOG.info("Ignoring task level information, feature flagged off");
            }

            // Added after the Hawk listener, so MultiListener holds the two in that order.
            listeners.add(new LipstickPPNL());
        } else {
            LOG.debug("Lipstick Disabled, not using its PPNL");
        }
        return new MultiListener(listeners);
    }

    /**
     * Use the Lipstick PPNL when its system property is set and no stop file is in place.
     */
    public static boolean useLipstickPPNL() {
        // Only presence matters: any value, even "false" or empty, enables Lipstick unless the
        // stop file exists.
        if (System.getProperty(FEATURE_FLAG_LIPSTICK_PPNL) == null) {
            return false;
        }

        File stopFile = new File(LIPSTICK_STOP_FILE);
        if (stopFile.exists()) {
            LOG.debug("Not using Lipstick, stop file in place");
            return false;
        } else {
            return true;
        }
    }

    public static void main(String args[]) throws ClassNotFoundException {
        // Send Jython output through the logging wrapper.
        PrintStream logStreamer = new Log4jOutputWrapper(System.out);
        // Done before the run so that output from Jython scripts executed by Pig goes to the
        // wrapper: Pig builds its interpreter in the static initializer of
        // JythonScriptEngine$Interpreter, and Jython's new PySystemState() takes System.out as
        // sys.stdout, so that class is initialized while the wrapper stands in for System.out.
        // Pig's own stdout (DUMP) and log4j's console get System.out back afterwards.
        PrintStream stdout = System.out;
        System.setOut(logStreamer);
        try {
            Class.forName(JythonScriptEngine.class.getName() + "$Interpreter");
        } finally {
            System.setOut(stdout);
        }
        MultiListener listener = HawkMain.makeListner();
        PigStats stats = runHawkPig(args, listener);
        // The process exit status is Pig's return code, e.g. 0 on success. Stock Pig's outer stats
        // of an embedded run have no return code, so it is read from the innermost stats, and an
        // embedded script that ran no Pig job exits with 0, as under Pig's own Main.
        PigStats innermostStats = HawkProgressNotificationListener.getInnermostPigStats(stats);
        System.exit(innermostStats != null ? innermostStats.getReturnCode() : 0);
    }

}
