/*
 * Checks that FeatureFlag.isEnabled reads a system property made of a fixed prefix plus the flag
 * name, and that only a trimmed, case-insensitive "true" turns a flag on.
 */
package com.jalsabex.hawk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class FeatureFlagTest {

    private static final String PROPERTY = "com.jalsabex.featureflags.test_flag";

    @After
    public void tearDown() {
        // Clearing after every test keeps a property left by a failed assertion from leaking into
        // later tests in the same JVM.
        System.clearProperty(PROPERTY);
    }

    @Test
    public void onlyATrimmedCaseInsensitiveTrueUnderThePrefixEnablesAFlag() {
        assertFalse(FeatureFlag.isEnabled("test_flag"));
        System.setProperty(PROPERTY, " TRUE ");
        assertTrue(FeatureFlag.isEnabled("test_flag"));
        System.setProperty(PROPERTY, "1");
        assertFalse(FeatureFlag.isEnabled("test_flag"));
        System.clearProperty(PROPERTY);
        // A property named by the bare flag, without the prefix, must not count; finally clears it
        // even when the assertion fails.
        System.setProperty("test_flag", "true");
        try {
            assertFalse(FeatureFlag.isEnabled("test_flag"));
        } finally {
            System.clearProperty("test_flag");
        }
    }
}
