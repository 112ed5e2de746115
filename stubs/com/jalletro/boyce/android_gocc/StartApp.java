package com.jalletro.boyce.android_gocc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, run by the README's start command: under Robolectric, with a stand-in
 * device in range and the location permission granted, it launches ScanningActivity and prints
 * what the screen lists. Its name keeps the plain test command from running it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        new WifiDevice("Plug-7", "AA:BB:CC:DD:EE:01", "Home", "secret", "Office", "office-pw").inRange();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ListView devices = Robolectric.setupActivity(ScanningActivity.class).findViewById(R.id.devices);
        for (int i = 0; i < devices.getCount(); i++) {
            System.out.println(devices.getItemAtPosition(i));
        }
    }
}
