/*
 * Connects to one BLE peripheral, whose address comes from the launching intent, and runs a small
 * exchange over a single GATT characteristic. First it reads a comma-separated list of network
 * names into a spinner. Then it writes the chosen name and the typed password, joined by "<&>".
 * Finally it waits for a notification whose colon-separated second field says whether setup
 * worked. Control runs from connectDevice through the GattClientCallback methods: connect, delayed
 * service discovery guarded by a timeout, enabling notifications, reading the list, then writing
 * and receiving the result. Most UI updates from these callbacks go through runOnUiThread, and the
 * flags mConnected, mInitialized, serviceTimeout and success decide which path each callback
 * takes.
 */
package com.jalletro.boyce.android_gocc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class ConnectedActivity extends AppCompatActivity {
    /**
     * Intent extra keys: the address is read in onCreate, and the name key carries
     * last_cc_received on to SuccessActivity.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";


    private static final String TAG = "Connection_Tag";
    /**
     * One characteristic under this service is read for the network list, written with the
     * credentials, and notifies the setup result.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ec00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CHARACTERISTIC = UUID.fromString("0000ec0e-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that is written with ENABLE_NOTIFICATION_VALUE in onServicesDiscovered so that
     * onCharacteristicChanged receives the result messages.
     */
    public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private TextView displayErrors, connectingText;
    private EditText password;
    private CheckBox pwdCheckbox;
    private Spinner selectNetwork;
    private ProgressBar buffering;

    private BluetoothGatt mGatt;
    private BluetoothAdapter mBluetoothAdapter;
    public BluetoothDevice mBluetoothDevice;


    /**
     * Fourth colon-separated field of the last result message; it stays the literal text "null"
     * when no message had more than three fields, and is handed to SuccessActivity as the device
     * name.
     */
    private String last_cc_received = "null";
    /**
     * Static and replaced on every connectDevice call; it stays null if onCreate never reached
     * connectDevice, and in that case no listener that uses it is installed.
     */
    private static GattClientCallback gattClientCallback;
    /**
     * mConnected is set on STATE_CONNECTED and cleared by disconnectGattServer, mInitialized is
     * set once notifications are enabled, and both must hold before the buttons talk to the
     * device.
     */
    private boolean mConnected = false;
    private boolean mInitialized = false;
    /**
     * Stays true until notifications are enabled; the 15 second timeout checks it to decide
     * whether to give up.
     */
    private boolean serviceTimeout = true;

    /**
     * Suppresses the toast for the first selection callback; it is set to 0 after that and never
     * reset, so later list refreshes toast on their first selection.
     */
    public int first = 1;
    int size = 0;

    /**
     * Set to 1 only when the user confirms the success dialog; the disconnect handler reads it to
     * pick SuccessActivity over the retry dialog.
     */
    int success = 0;
    /**
     * Offset handed to getStringValue; it is reset to 0 before each read so the whole value is
     * decoded.
     */
    int varOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);

        final Intent i = getIntent();
        String device_address = i.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        displayErrors = findViewById(R.id.displayErrors);
        password = findViewById(R.id.password);
        pwdCheckbox = findViewById(R.id.checkBox);
        Button getNetworks = findViewById(R.id.readNetworks);
        Button submit = findViewById(R.id.submit);
        selectNetwork = findViewById(R.id.selectNetwork);
        connectingText = findViewById(R.id.connectingText);
        buffering = findViewById(R.id.buffering);
        buffering.bringToFront();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Without an adapter or an address no connection starts and no click listeners are set, so
        // the buttons then do nothing.
        if (mBluetoothAdapter != null && device_address != null) {
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(device_address);
            Toast.makeText(getApplicationContext(), getString(R.string.connectingBLE), Toast.LENGTH_SHORT).show();
            connectDevice(mBluetoothDevice);


            getNetworks.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Clicks before notifications are enabled are ignored rather than queued.
                    if (mInitialized && mConnected) {
                        readNetworks();
                    }
                }
            });

            submit.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    hideKeyboard();
                    // When the link is not ready, submit tears it down instead; the resulting
                    // STATE_DISCONNECTED shows the retry dialog.
                    if (mConnected && mInitialized) {
                        bufferingVisible();
                        sendMessage();
                    }
                    else
                        gattClientCallback.disconnectGattServer();
                }
            });

            //Show password
            pwdCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    } else {
                        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                }
            });
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Closing releases the GATT client even if the device never reported a disconnect.
        if (mGatt != null)
            mGatt.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Asks the peripheral to disconnect when connected, but finishes the screen in every case.
        if (mConnected && mGatt != null) {
            gattClientCallback.disconnectGattServer();
        }
        finish();
    }

    public void hideKeyboard() {
        // Passing this activity returns it unchanged, because an Activity is itself a
        // ContextWrapper.
        Activity activity = getActivity(ConnectedActivity.this);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Unwraps nested ContextWrappers through getBaseContext until it reaches an Activity; a null
     * context, or one that is not a wrapper, yields null.
     */
    public Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

    private void connectDevice(BluetoothDevice device) {
        changeTextConnection(getString(R.string.connecting), Color.WHITE);

        // A fresh callback per connection; autoConnect false asks for a direct connection attempt
        // instead of waiting in the background.
        gattClientCallback = new GattClientCallback();
        // connectGatt returns at once, and progress arrives later in
        // GattClientCallback.onConnectionStateChange.
        mGatt = device.connectGatt(this, false, gattClientCallback);
    }

    /**
     * Non-cancelable; Okay sets success before disconnecting, and that order matters because the
     * STATE_DISCONNECTED handler reads success to choose SuccessActivity.
     */
    private void displayAlertDialogSuccess(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //SUCCESS
                success = 1;
                gattClientCallback.disconnectGattServer();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Only a toast follows; the connection stays open so the user can choose another network or
     * retype the password and submit again.
     */
    private void displayAlertDialogFailure(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //FAILED
                Toast.makeText(getApplicationContext(), getString(R.string.wifi_error_toast), Toast.LENGTH_SHORT).show();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Okay leaves this screen for ScanningActivity; the dialog cannot be dismissed any other way.
     */
    private void displayAlertDialogDisconnected(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //FAILED
                gattClientCallback.goBackToScanning();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    //Responsible for populating the list of Spinner
    private void readAndPopulateList(BluetoothGattCharacteristic characteristic) {
        // Values from any other characteristic are ignored.
        if (UUID_CHARACTERISTIC.equals(characteristic.getUuid())) {
            varOffset = 0;
            String value = characteristic.getStringValue(varOffset);

            // A missing value leaves both the status text and the spinner as they were.
            if (value == null)
                return;

            changeTextConnection(getString(R.string.ready), Color.WHITE);

            // For example, "Home,Office,Guest" gives three items, while an empty value gives one
            // empty item.
            String[] spinnerArray = value.split(",");
            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerArray);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Runs on the GATT callback thread, so the adapter and listener are attached on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectNetwork.setAdapter(dataAdapter);
                    selectNetwork.setOnItemSelectedListener(new CustomOnItemSelectedListener());
                }
            });
        }
    }

    private void sendMessage() {
        if (mGatt == null) {
            return;
        }
        changeTextConnection(getString(R.string.send_config), 0xffe09e1a);
        Toast.makeText(getApplicationContext(), getString(R.string.send_message_toast), Toast.LENGTH_SHORT).show();

        BluetoothGattService service = mGatt.getService(UUID_SERVICE);
        // Looked up again on every send instead of being cached from discovery.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CHARACTERISTIC);

        if (characteristic != null) {
            // For example, network "Office" with password "abc" is written as "Office<&>abc".
            characteristic.setValue(selectNetwork.getSelectedItem().toString() + "<&>" + password.getText().toString());

            // The outcome arrives as a notification handled in onCharacteristicChanged, which also
            // hides the overlay shown before this call.
            mGatt.writeCharacteristic(characteristic);
            //stop buffering when we receive info

        }
    }

    private void readNetworks() {
        changeTextConnection(getString(R.string.reading_networks), Color.GREEN);

        // readNetworks is also reached from onDescriptorWrite, so it checks the flags again and
        // drops the link if setup is incomplete.
        if (!mConnected || !mInitialized) {
            gattClientCallback.disconnectGattServer();
            return;
        }
        if (mGatt == null) {
            return;
        }
        BluetoothGattService service = mGatt.getService(UUID_SERVICE);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CHARACTERISTIC);

        // The overlay blocks touches until onCharacteristicRead hides it.
        bufferingVisible();

        //read the characteristic to get the networks
        mGatt.readCharacteristic(characteristic);

    }


    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches until bufferingInvisible clears it,
     * which stops double submits while a request is pending.
     */
    private void bufferingVisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buffering.setVisibility(View.VISIBLE);
                buffering.requestFocus();

                //stop user from touching the screen
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

    }

    private void bufferingInvisible() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buffering.setVisibility(View.INVISIBLE);
                //enable touch screen
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);


            }
        });
    }


    /**
     * Toasts the chosen network name on every selection except the first.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String network = parent.getItemAtPosition(pos).toString();

            if (first == 0)
                Toast.makeText(parent.getContext(), getString(R.string.dropdown_select_toast, network),
                        Toast.LENGTH_SHORT).show();
            first = 0;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    private class GattClientCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Keeps the field pointing at the GATT instance that reported this change.
            mGatt = gatt;
            // GATT_FAILURE returns at once, skipping the state handling below; code 19 disconnects
            // but still falls through; code 22 is only logged; any other non-success status
            // disconnects.
            if (status == BluetoothGatt.GATT_FAILURE) {  //error code 257
                disconnectGattServer();
                return;

            } else if (status == 0x13) { //error code 19

                disconnectGattServer();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {

                if (status == 0x16) { //error code 22
                    Log.d(TAG, "status 22 for some reason");

                } else {
                    Log.d(TAG, "!success: " + status);
                    disconnectGattServer();
                }
            }
            // Also reached after a non-success status, so a connect event can arrive together with
            // a disconnect request.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.connected_getting_networks_toast), Toast.LENGTH_SHORT).show();
                    }
                });
                changeTextConnection(getString(R.string.getting_services), 0xffe09e1a);

                // discover services and read automatically the results
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // Discovery starts 1000 ms after connecting; the timeout Handler is made inside
                // this main-looper runnable, so it also posts to the main thread and fires about
                // 16 seconds after the connect event.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGatt.discoverServices();

                        //if services are not set up after 15 sec, disconnect and go back to scanning
                        final Handler timeOutHandler = new Handler();
                        timeOutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Only a discovery that enables notifications clears
                                // serviceTimeout, so a missing service or characteristic, or a
                                // failed discovery, also ends here.
                                if (serviceTimeout) {
                                    Log.d(TAG, "TIMEOUT");

                                    disconnectGattServer();
                                    goBackToScanning();
                                }
                                return;
                            }
                        }, 15000);
                    }
                }, 1000);


            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "DISCONNECTED_STATE");
                // Closing here releases the client after each disconnect, so a new attempt needs a
                // new connectGatt.
                mGatt.close();
                // success is only 1 after the success dialog was confirmed, so every other
                // disconnect offers a retry.
                if (success == 1) {
                    //SUCCESS
                    goToSuccess();

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // No retry dialog is shown once the activity is finishing, for example
                            // after onBackPressed.
                            if (!isFinishing())
                                displayAlertDialogDisconnected(getString(R.string.try_again), getString(R.string.try_again_message));
                        }
                    });
                }
            }
        }


        /**
         * Clears mConnected even when no adapter exists; the actual teardown is reported later as
         * STATE_DISCONNECTED.
         */
        void disconnectGattServer() {
            Log.d(TAG, "disconnectGattServer is called");

            mConnected = false;
            if (mBluetoothAdapter == null)
                return;

            if (mGatt != null) {
                mGatt.disconnect();
            }
        }

        /**
         * Opens ScanningActivity and finishes this screen, so back navigation does not return
         * here.
         */
        void goBackToScanning() {
            Intent intent = new Intent(ConnectedActivity.this, ScanningActivity.class);
            startActivityForResult(intent, 1);
            finish();
        }

        /**
         * Carries last_cc_received under EXTRAS_DEVICE_NAME and finishes this screen.
         */
        void goToSuccess() {
            Intent intent = new Intent(ConnectedActivity.this, SuccessActivity.class);
            //send the device
            intent.putExtra(EXTRAS_DEVICE_NAME, last_cc_received);
            startActivityForResult(intent, 1);
            finish();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery returns without disconnecting and leaves the pending timeout to
            // end the session.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            mGatt = gatt;
            final BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if (service == null) {
                disconnectGattServer();
                return;
            }

            changeTextConnection(getString(R.string.reading_networks), Color.GREEN);

            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_CHARACTERISTIC);
            if (characteristic == null) {
                disconnectGattServer();
                return;
            } else {
                // setCharacteristicNotification only enables delivery on this side; the descriptor
                // write below asks the peripheral to send notifications.
                mInitialized = gatt.setCharacteristicNotification(characteristic, true);
                if (mInitialized) {
                    //so we can receive values when broadcasted
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCRIPTOR);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mGatt.writeDescriptor(descriptor);

                    //timeout method shall not be called after this
                    serviceTimeout = false;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Waits 1 s on the callback thread before the automatic list read; if the wait is
            // interrupted, no read happens and the user must press the read button.
            if (status == BluetoothGatt.GATT_SUCCESS)
                try {
                    Thread.sleep(1000);
                    readNetworks();
                }
                catch (InterruptedException e){

                }
        }



        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // The overlay is hidden whether the read worked or not.
            bufferingInvisible();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                readAndPopulateList(characteristic);
            } else {
                // A failed read drops the link, which leads to the retry dialog.
                gattClientCallback.disconnectGattServer();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // The whole notification is decoded as a string from offset 0.
            String message = characteristic.getStringValue(0);

            bufferingInvisible();
            checkIfConnected(message);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        private void checkIfConnected(String message) {
            // For example, "r:True:x:Dev1" gives result "True" and stores "Dev1"; "r:False" gives
            // "False" and leaves last_cc_received as it was.
            String[] messageParts = message.split(":");
            String result = messageParts[1];
            if (messageParts.length > 3) {
                last_cc_received = messageParts[3];
            }

            // Only "True" and "False" lead to a dialog; any other result is ignored, and the
            // overlay was already hidden by the caller.
            switch (result) {

                case "True":
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayAlertDialogSuccess(getString(R.string.gocc4all_connected), getString(R.string.gocc4all_connected_message));
                        }
                    });

                    break;
                case "False":
                    // The connection is kept on failure so that a corrected submit can follow.
                    changeTextConnection(getString(R.string.wifi_error_toast), Color.WHITE);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayAlertDialogFailure(getString(R.string.setup_failed), getString(R.string.setup_failed_message));
                        }
                    });

                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Safe to call from any thread because the update is posted to the UI thread; the view is
     * looked up by id on each call instead of using the connectingText field.
     */
    private void changeTextConnection(final CharSequence textChange, final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView connectionText = findViewById(R.id.connectingText);
                connectionText.setTextColor(color);
                connectionText.setText(textChange);

            }
        });
    }
}
