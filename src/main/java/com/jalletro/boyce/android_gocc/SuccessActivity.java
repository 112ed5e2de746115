/*
 * Shows the device name passed in the EXTRAS_DEVICE_NAME extra of the starting intent; with no
 * such extra the TextView is left empty.
 */
package com.jalletro.boyce.android_gocc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class SuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        TextView deviceName = findViewById(R.id.deviceName);
        deviceName.setText(getIntent().getStringExtra(ConnectedActivity.EXTRAS_DEVICE_NAME));
    }
}
