package com.jalsabex.hawk;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeatureFlag {

    public static Log log = LogFactory.getLog(FeatureFlag.class);

    private static class SingletonHolder {
        public static final FeatureFlag INSTANCE = new FeatureFlag();
    }

    public static FeatureFlag getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Names are looked up as system properties under the com.jalsabex.featureflags. prefix. Only
     * a trimmed, case-insensitive "true" enables a flag, so " TRUE " counts but "1" or "yes" do
     * not.
     */
    public static boolean isEnabled(String featureFlag) {
        FeatureFlag ff = FeatureFlag.getInstance();
        return ff._isEnabled(featureFlag);
    }

    /**
     * Get the value of the given feature value and report whether it is enabled.
     */
    public Boolean _isEnabled(String featureFlag) {
        String flagValue = this.rawFeatureFlagValue(featureFlag);
        flagValue = flagValue.trim();
        if (flagValue.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Get the value of the given featureFlag.
     */
    public String rawFeatureFlagValue(String featureFlag) {
        String propertyName = String.format("com.jalsabex.featureflags.%s", featureFlag);
        // An unset property yields the empty string, which reads as disabled.
        return getSystemProperty(propertyName, "");
    }

    protected String getSystemProperty(String propertyName, String defaultValue) {
        return System.getProperty(propertyName, defaultValue);
    }
}
