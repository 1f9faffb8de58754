/*
 * Receives each advertisement found during a scan, with its signal strength and raw record bytes.
 */
package com.galvolin.sdk.scanner;

import android.bluetooth.BluetoothDevice;

interface BluetoothScanCallback {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
