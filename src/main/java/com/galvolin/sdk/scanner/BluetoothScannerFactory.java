/*
 * Picks the scanner implementation that matches the running Android version.
 */
package com.galvolin.sdk.scanner;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

class BluetoothScannerFactory {
    public static BluetoothScanner create(@NonNull Context context) {
        // API 21 and newer use the android.bluetooth.le scanner; older releases fall back to the
        // adapter's startLeScan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new BluetoothScannerLollipop(context);
        } else {
            return new BluetoothScannerPreL(context);
        }
    }
}
