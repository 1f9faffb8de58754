/*
 * Smooths a stream of RSSI readings. addSample stamps each reading with the current time.
 * calculateRssi first discards samples at least sSampleExpiration ms old, then sorts the rest by
 * RSSI, then averages them after trimming the lowest and highest readings.
 */
package com.galvolin.sdk.scanner;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AverageRssiFilter implements RssiFilter {
    private static final String TAG = AverageRssiFilter.class.getSimpleName();
    public static final long DEFAULT_SAMPLE_EXPIRATION = 7000L;
    /**
     * Static, so setSampleExpiration changes the window for every filter instance at once.
     */
    private static long sSampleExpiration = DEFAULT_SAMPLE_EXPIRATION;

    private List<RssiSample> mSamples = new ArrayList<>();
    public AverageRssiFilter() {
    }

    public void addSample(int rssi) {
        RssiSample sample = new RssiSample();
        sample.rssi = rssi;
        sample.timestamp = new Date().getTime();
        mSamples.add(sample);
    }

    public boolean isEmpty() {
        return mSamples.isEmpty();
    }

    @Override
    public double calculateRssi() {
        updateSamples();
        // if we have more than 2 samples, drop the outliers
        int start = 0;
        int end = mSamples.size() - 1;
        if (mSamples.size() > 2) {
            // Trims n/10+1 samples from each end of the sorted list. With 10 samples start is 2
            // and end is 7, averaging six; with 3 samples only the middle one is kept.
            start = mSamples.size() / 10 + 1;
            end = mSamples.size() - mSamples.size() / 10 - 2;
        }
        double runningAverage = 0.0;
        for (int i = start; i <= end; i++) {
            RssiSample sample = mSamples.get(i);
            runningAverage += (double) sample.rssi;
        }
        // With no unexpired samples, end is -1 and start is 0, so the loop is skipped and 0.0/0
        // yields NaN.
        return runningAverage / (end - start + 1);
    }

    private synchronized void updateSamples() {
        Date now = new Date();
        ArrayList<RssiSample> newlist = new ArrayList<>();
        for (RssiSample sample : mSamples) {
            // A sample exactly sSampleExpiration ms old fails this test and is dropped.
            if (now.getTime() - sample.timestamp < sSampleExpiration) {
                newlist.add(sample);
            }
        }
        mSamples = newlist;
        Collections.sort(mSamples);
    }

    public static void setSampleExpiration(
            @IntRange(from = 0)
                    long milliseconds) {
        AverageRssiFilter.sSampleExpiration = milliseconds;
    }

    private class RssiSample implements Comparable<RssiSample> {
        public Integer rssi;
        public long timestamp;

        public int compareTo(@NonNull RssiSample otherSample) {
            return this.rssi.compareTo(otherSample.rssi);
        }
    }
}
