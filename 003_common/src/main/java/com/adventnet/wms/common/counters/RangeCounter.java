package com.adventnet.wms.common.counters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Counts values (times) in ranges: up to min, then ranges doubling up to max, then above max.
 * With high precision it also keeps the values (up to 10000) to give the 50th, 90th, 95th and 99th
 * percentiles.
 */
public class RangeCounter {

    private static final int MAX_SAMPLES = 10000;
    private static final double[] PERCENTILES = {50.0, 90.0, 95.0, 99.0};

    private final long[] edges;
    private final long[] counts;
    private final boolean highPrecision;
    private long[] samples;
    private int sampleCount = 0;

    public RangeCounter(long min, long max, boolean highPrecision) {
        ArrayList<Long> edgeList = new ArrayList<Long>();
        long edge = Math.max(1, min);
        while (edge < max) {
            edgeList.add(edge);
            edge *= 2;
        }
        edgeList.add(max);
        edges = new long[edgeList.size()];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = edgeList.get(i);
        }
        counts = new long[edges.length + 1];
        this.highPrecision = highPrecision;
        if (highPrecision) {
            samples = new long[64];
        }
    }

    public synchronized void add(long value) {
        int i = 0;
        while (i < edges.length && value > edges[i]) {
            i++;
        }
        counts[i]++;
        if (highPrecision && sampleCount < MAX_SAMPLES) {
            if (sampleCount == samples.length) {
                samples = Arrays.copyOf(samples, Math.min(MAX_SAMPLES, samples.length * 2));
            }
            samples[sampleCount++] = value;
        }
    }

    /**
     * The ranges, each a table of "re" (le_EDGE, or gt_MAX for the last) and "count".
     */
    public synchronized ArrayList getSpread() {
        ArrayList<Hashtable<String, Object>> spread = new ArrayList<Hashtable<String, Object>>();
        for (int i = 0; i < counts.length; i++) {
            Hashtable<String, Object> range = new Hashtable<String, Object>();
            range.put("re", i < edges.length ? "le_" + edges[i] : "gt_" + edges[edges.length - 1]);
            range.put("count", counts[i]);
            spread.add(range);
        }
        return spread;
    }

    /**
     * Percentile to value, from the values kept (empty without high precision or values).
     */
    public synchronized LinkedHashMap<Double, Long> getPercentageRange() {
        LinkedHashMap<Double, Long> ranges = new LinkedHashMap<Double, Long>();
        if (!highPrecision || sampleCount == 0) {
            return ranges;
        }
        long[] sorted = Arrays.copyOf(samples, sampleCount);
        Arrays.sort(sorted);
        for (double percentile : PERCENTILES) {
            int rank = (int) Math.ceil(percentile / 100 * sorted.length) - 1;
            ranges.put(percentile, sorted[Math.max(0, rank)]);
        }
        return ranges;
    }
}
