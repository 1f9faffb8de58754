/*
 * Base for the version-specific BLE scanners. The constructor checks that the device supports
 * Bluetooth Low Energy and looks up the adapter, which subclasses then use to implement startScan
 * and stopScan.
 */
package com.galvolin.sdk.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public abstract class BluetoothScanner {
    protected BluetoothAdapter mBluetoothAdapter;

    public BluetoothScanner(@NonNull Context context) {
        // Fails fast with IllegalStateException on devices without the BLE system feature, so no
        // scanner can be built there.
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            throw new IllegalStateException("Bluetooth Low Energy not supported on this device");
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public BluetoothAdapter getAdapter() {
        return mBluetoothAdapter;
    }

    public abstract void startScan(BluetoothScanCallback callback);

    public abstract void stopScan();
}
