package com.jalletro.boyce.android_gocc;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi device that the app sets up, a Bluetooth LE device on Robolectric's
 * Bluetooth shadows: a name, an address and the networks it sees with their passwords. A scan
 * finds it once it is in range; it accepts the app's connection and serves service 0000ec00 with
 * characteristic 0000ec0e (read, write, notify) and its descriptor 00002902. A read answers its
 * network names joined by commas; a write "network<&>password" is checked against the password it
 * holds for that network and answered by the notification "wifi:True:network:name" or
 * "wifi:False:network". It stands between the app's GATT callback and the shadow to see reads and
 * writes.
 */
public class WifiDevice extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    final String name;
    final String address;
    final BluetoothGattService service = new BluetoothGattService(ConnectedActivity.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(ConnectedActivity.UUID_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final String networkNames;
    private final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** networks: each network's name followed by its password */
    WifiDevice(String name, String address, String... networks) {
        this.name = name;
        this.address = address;
        for (int i = 0; i + 1 < networks.length; i += 2) {
            passwords.put(networks[i], networks[i + 1]);
        }
        characteristic.addDescriptor(new BluetoothGattDescriptor(ConnectedActivity.UUID_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        networkNames = TextUtils.join(",", passwords.keySet());
        characteristic.setValue(networkNames);
    }

    /** Puts the device in range: a scan finds it, and a connection to its address reaches it. */
    WifiDevice inRange() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.notifyConnection(address);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        //as from a real device, the change reaches the app after the call that caused it returns
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic read, int status) {
        app.onCharacteristicRead(gatt, read, status);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
        app.onCharacteristicWrite(gatt, written, status);
        String[] sent = written.getStringValue(0).split("<&>", 2);
        final String network = sent[0];
        final boolean joined = sent.length == 2 && sent[1].equals(passwords.get(network));
        handler.post(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(joined ? "wifi:True:" + network + ":" + name : "wifi:False:" + network);
                app.onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
                //a read answers the network names again
                characteristic.setValue(networkNames);
            }
        });
    }
}
