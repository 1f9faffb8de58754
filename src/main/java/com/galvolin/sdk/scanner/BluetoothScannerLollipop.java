/*
 * Scans for BLE advertisements through the BluetoothLeScanner API on Android 5.0 and later,
 * forwarding each result's device, RSSI and raw record bytes to a BluetoothScanCallback. The
 * mLeScanCallback field doubles as the running flag: startScan sets it and stopScan clears it.
 * Calls must therefore alternate, beginning with startScan, or an IllegalStateException is thrown.
 */
package com.galvolin.sdk.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothScannerLollipop extends BluetoothScanner {
    private final BluetoothLeScanner mBluetoothLeScanner;
    private ScanCallback mLeScanCallback;

    public BluetoothScannerLollipop(@NonNull Context context) {
        super(context);
        // Obtained once at construction; if it is null here, every later startScan throws.
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    public void startScan(@NonNull final BluetoothScanCallback callback) {
        if (mLeScanCallback != null) {
            throw new IllegalStateException("Scan already started");
        }
        if (mBluetoothLeScanner == null) {
            throw new IllegalStateException("Bluetooth adapter not ready");
        }

        mLeScanCallback  = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                ScanRecord scanRecord = result.getScanRecord();
                // Results without a scan record are dropped, so this path never hands the callback
                // a null byte array.
                if(scanRecord!=null){
                    callback.onScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };

        // Low-latency mode with an empty filter list reports every advertisement as quickly as
        // possible, at a higher battery cost.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        List<ScanFilter> filters = new ArrayList<>();
        mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
    }

    @Override
    public void stopScan() {
        if (mLeScanCallback == null) {
            throw new IllegalStateException("Scan not started");
        }

        mBluetoothLeScanner.stopScan(mLeScanCallback);
        // Clearing the field lets a later startScan succeed.
        mLeScanCallback = null;
    }
}
