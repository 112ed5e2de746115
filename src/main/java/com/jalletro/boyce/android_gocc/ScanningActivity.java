/*
 * Lists nearby Bluetooth LE devices and opens ConnectedActivity for the one the user taps, passing
 * its address. onCreate builds the list and its tap handler, and takes the LE scanner if there is
 * a Bluetooth adapter. It then scans at once if fine location is granted; otherwise it asks for
 * it, and onRequestPermissionsResult starts the scan on a grant. Scan results are applied on the
 * UI thread, where mAddresses and mDeviceList grow together, so a row's position also indexes its
 * address.
 */
package com.jalletro.boyce.android_gocc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ScanningActivity extends AppCompatActivity {
    /**
     * Request code that links the permission result back to this request;
     * onRequestPermissionsResult ignores any other code.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Stays null when there is no Bluetooth manager or adapter. Both uses check it first, so the
     * screen then lists nothing and a tap only opens the next screen.
     */
    private BluetoothLeScanner mScanner;
    private ArrayAdapter<String> mDeviceList;
    /**
     * Addresses already listed, in row order. It filters repeated scan results and maps a tapped
     * position to its address.
     */
    private final List<String> mAddresses = new ArrayList<>();

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Both lists are changed only inside this UI-thread task, so the duplicate check and
            // the two adds happen together.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = result.getDevice();
                    // A device reported again, such as the same address in a second result, is
                    // skipped, so each address gets one row. A device with no known name shows
                    // "null" above its address, because string concatenation prints null that way.
                    if (!mAddresses.contains(device.getAddress())) {
                        mAddresses.add(device.getAddress());
                        mDeviceList.add(device.getName() + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);

        mDeviceList = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devices = findViewById(R.id.devices);
        devices.setAdapter(mDeviceList);
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stops the scan before leaving so it does not keep running behind the next
                // screen. The same callback object identifies which scan to stop.
                if (mScanner != null) {
                    mScanner.stopScan(mScanCallback);
                }
                Intent intent = new Intent(ScanningActivity.this, ConnectedActivity.class);
                // The position indexes mAddresses because both lists were appended in the same
                // order.
                intent.putExtra(ConnectedActivity.EXTRAS_DEVICE_ADDRESS, mAddresses.get(position));
                startActivity(intent);
            }
        });

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a manager or adapter, mScanner stays null and no scan ever starts.
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (adapter != null) {
            mScanner = adapter.getBluetoothLeScanner();
        }

        //scan results need the location permission from Android 6 on
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request delivers an empty grantResults, so only an explicit grant of the
        // first permission starts the scan. A denial leaves the list empty.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    /**
     * Shared by both start paths; it does nothing when no scanner was found.
     */
    private void startScan() {
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        }
    }
}
