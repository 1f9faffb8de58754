/*
 * Accumulates RSSI samples and computes a single RSSI value from them.
 */
package com.galvolin.sdk.scanner;

public interface RssiFilter {
    boolean isEmpty();

    void addSample(int rssi);

    double calculateRssi();
}
