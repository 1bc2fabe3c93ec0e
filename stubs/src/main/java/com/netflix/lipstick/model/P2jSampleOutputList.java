/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The first records of each output of a finished job, as saved by
 * PigStatusClient.saveSampleOutput.
 */
public class P2jSampleOutputList {

    private final List<Map<String, Object>> sampleOutputs = new ArrayList<Map<String, Object>>();

    public void add(String alias, String location, List<String> records) {
        Map<String, Object> sample = new LinkedHashMap<String, Object>();
        sample.put("alias", alias);
        sample.put("location", location);
        sample.put("records", records);
        sampleOutputs.add(sample);
    }

    public List<Map<String, Object>> getSampleOutputs() { return sampleOutputs; }
}
