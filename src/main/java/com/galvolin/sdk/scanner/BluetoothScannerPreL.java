/*
 * Scans through the pre-Lollipop BluetoothAdapter.startLeScan API, passing each device, RSSI and
 * record bytes straight to a BluetoothScanCallback. mLeScanCallback marks a running scan:
 * startScan throws if it is already set, and stopScan throws if it is not, so the two calls must
 * alternate.
 */
package com.galvolin.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;

final class BluetoothScannerPreL extends BluetoothScanner {
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    public BluetoothScannerPreL(@NonNull Context context) {
        super(context);
    }

    @Override
    public void startScan(@NonNull final BluetoothScanCallback callback) {
        if (mLeScanCallback != null) {
            throw new IllegalStateException("Scan already started");
        }

        mLeScanCallback  = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                callback.onScanResult(bluetoothDevice, rssi, bytes);
            }
        };

        // The same callback instance must later be passed to stopLeScan, which is why it is kept
        // in a field.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void stopScan() {
        if (mLeScanCallback == null) {
            throw new IllegalStateException("Scan not started");
        }

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mLeScanCallback = null;
    }
}
