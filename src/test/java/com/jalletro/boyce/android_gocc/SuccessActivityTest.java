/*
 * Starts SuccessActivity with a name in EXTRAS_DEVICE_NAME and checks that the deviceName text
 * shows exactly that name.
 */
package com.jalletro.boyce.android_gocc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuccessActivityTest {

    @Test
    public void showsTheNameTheDeviceJoinedAs() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class)
                .putExtra(ConnectedActivity.EXTRAS_DEVICE_NAME, "Plug-7");
        // setup runs create, start and resume, so onCreate has filled the text before it is read.
        SuccessActivity activity = Robolectric.buildActivity(SuccessActivity.class, intent).setup().get();
        assertEquals("Plug-7", ((TextView) activity.findViewById(R.id.deviceName)).getText().toString());
    }
}
