/*
 * Checks ScanningActivity against two WifiDevice instances put in range, with Robolectric's
 * scanner shadow holding their scan results. Setup adds a second result for Plug-2, so three
 * results must give two rows, which exercises the duplicate filter. One test grants location
 * before launch and taps a row. The other launches without the permission and checks that a
 * request is made and no scan is registered. It then feeds a grant to onRequestPermissionsResult.
 */
package com.jalletro.boyce.android_gocc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class ScanningActivityTest {
    /**
     * Shadow of the app's LE scanner; its registered scan callbacks show whether a scan is
     * running.
     */
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void twoDevicesInRange() {
        new WifiDevice("Plug-1", "AA:BB:CC:DD:EE:01", "Home", "secret").inRange();
        WifiDevice second = new WifiDevice("Plug-2", "AA:BB:CC:DD:EE:02", "Home", "secret").inRange();
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // This is the scanner ScanningActivity gets from the same system service, so results added
        // here reach its scan.
        scanner = shadowOf(manager.getAdapter().getBluetoothLeScanner());
        //the second device is seen twice
        scanner.addScanResult(new ScanResult(manager.getAdapter().getRemoteDevice(second.address), null, -70, 1));
    }

    @Test
    public void tappingAFoundDeviceStopsTheScanAndOpensIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        ListView devices = activity.findViewById(R.id.devices);
        assertEquals(2, devices.getCount());
        //the scan reports devices in no set order
        int second = devices.getItemAtPosition(0).toString().startsWith("Plug-2") ? 0 : 1;
        // Rows are the name, a newline and the address, as the activity builds them.
        assertEquals("Plug-2\nAA:BB:CC:DD:EE:02", devices.getItemAtPosition(second));

        shadowOf(devices).performItemClick(second);
        // stopScan with the activity's callback must remove it, leaving none registered.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:02", intent.getStringExtra(ConnectedActivity.EXTRAS_DEVICE_ADDRESS));
    }

    @Test
    public void scansOnlyOnceLocationIsGranted() {
        ScanningActivity activity = Robolectric.setupActivity(ScanningActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertTrue(scanner.getScanCallbacks().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result is delivered by calling the method directly with the recorded request code,
        // which must equal REQUEST_LOCATION for the scan to start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Two rows again show that the scan started and the repeated Plug-2 result was filtered
        // out.
        assertEquals(2, ((ListView) activity.findViewById(R.id.devices)).getCount());
    }
}
