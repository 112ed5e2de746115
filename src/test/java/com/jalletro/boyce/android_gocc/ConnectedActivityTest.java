/*
 * Drives ConnectedActivity under Robolectric against a WifiDevice put in range before each test,
 * which answers the activity's GATT calls through Robolectric's shadows. Time moves only when the
 * main looper is idled. pass(0) runs what is already posted, such as the device's replies. pass(1)
 * also lets the one-second delayed setup and network read happen, and longer waits test the 15
 * second service timeout. Helpers open the activity with the device address, read the status line,
 * fill in and press submit, and confirm a dialog by its title. Tests then check status texts,
 * toasts, dialogs, the Spinner and which screen starts next.
 */
package com.jalletro.boyce.android_gocc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    /**
     * Fresh for each test. Its gatt field is filled only when the activity connects, so tests read
     * it after setup.
     */
    private WifiDevice device;

    @Before
    public void putDeviceInRange() {
        // Two networks, Home and Office, each with its password. inRange makes scans find the
        // device and routes connections to its address into it.
        device = new WifiDevice("Plug-7", "AA:BB:CC:DD:EE:01", "Home", "secret", "Office", "office-pw").inRange();
    }

    private ActivityController<ConnectedActivity> open() {
        // Only the address is passed, the same extra ScanningActivity sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectedActivity.class)
                .putExtra(ConnectedActivity.EXTRAS_DEVICE_ADDRESS, device.address);
        return Robolectric.buildActivity(ConnectedActivity.class, intent);
    }

    /** Connected, discovered and set up after the 1 s delay, with the networks read. */
    private ConnectedActivity ready() {
        // setup runs create through resume, and pass(1) then runs the delayed work so the Spinner
        // holds the network names.
        ConnectedActivity activity = open().setup().get();
        pass(1);
        return activity;
    }

    private static void pass(int seconds) {
        // Runs the main-looper tasks due within the given time; with 0 only tasks already posted
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String status(ConnectedActivity activity) {
        return ((TextView) activity.findViewById(R.id.connectingText)).getText().toString();
    }

    private static void submit(ConnectedActivity activity, int network, String password) {
        ((Spinner) activity.findViewById(R.id.selectNetwork)).setSelection(network);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Network and password are set first because the click is expected to send both as one
        // value, as submitSendsNetworkAndPassword checks.
        activity.findViewById(R.id.submit).performClick();
    }

    /** Asserts that the latest dialog has this title, and presses its Okay. */
    private static void okay(ConnectedActivity activity, int title) {
        // Lets the posted callback that opens the dialog run first, so getLatestAlertDialog finds
        // it.
        pass(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button's handler posts, such as starting the next screen.
        pass(0);
    }

    private static void assertOpened(ConnectedActivity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // checked once.
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectsAndLoadsTheNetworks() {
        // Only onCreate has run here, so this checks the state before the activity is started.
        ActivityController<ConnectedActivity> controller = open().create();
        ConnectedActivity activity = controller.get();
        assertEquals(activity.getString(R.string.connecting), status(activity));
        assertEquals(activity.getString(R.string.connectingBLE), ShadowToast.getTextOfLatestToast());

        controller.start().resume().visible();
        // pass(0) delivers the connection change that WifiDevice posts, after which the activity
        // must be discovering services.
        pass(0);
        assertEquals(activity.getString(R.string.getting_services), status(activity));
        assertEquals(activity.getString(R.string.connected_getting_networks_toast), ShadowToast.getTextOfLatestToast());

        pass(1);
        // After the delay, notifications must be enabled on the descriptor and the names read.
        // WifiDevice answers the read with "Home,Office", which gives the Spinner two entries,
        // with Office at position 1.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                device.characteristic.getDescriptor(ConnectedActivity.UUID_DESCRIPTOR).getValue());
        assertEquals(activity.getString(R.string.ready), status(activity));
        Spinner networks = activity.findViewById(R.id.selectNetwork);
        assertEquals(2, networks.getCount());
        assertEquals("Office", networks.getItemAtPosition(1));
    }

    @Test
    public void readNetworksReadsAgainOnceSetUp() {
        ConnectedActivity activity = open().setup().get();
        // Pressed before the delayed setup has run, the button must report discovering services
        // while the connection stays up.
        activity.findViewById(R.id.readNetworks).performClick();
        assertEquals(activity.getString(R.string.getting_services), status(activity));
        assertTrue(shadowOf(device.gatt).isConnected());

        pass(1);
        Spinner networks = activity.findViewById(R.id.selectNetwork);
        SpinnerAdapter first = networks.getAdapter();
        activity.findViewById(R.id.readNetworks).performClick();
        // A second read after setup must install a new adapter, which shows the names were read
        // again.
        assertNotSame(first, networks.getAdapter());
        assertEquals(activity.getString(R.string.ready), status(activity));
    }

    @Test
    public void pickingANetworkToastsItsNameButNotTheAutomaticChoice() {
        ready();
        pass(0);
        ShadowToast.reset();
        //connected again, as after scanning again
        ConnectedActivity activity = ready();
        // The Spinner's first automatic selection, Home, must not produce a toast; only a choice
        // made afterwards, Office at position 1, may.
        pass(0);
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.dropdown_select_toast, "Home")));

        ((Spinner) activity.findViewById(R.id.selectNetwork)).setSelection(1);
        pass(0);
        assertEquals(activity.getString(R.string.dropdown_select_toast, "Office"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkboxShowsAndHidesThePassword() {
        ConnectedActivity activity = open().setup().get();
        EditText password = activity.findViewById(R.id.password);
        // Each click toggles the box: checked shows the password plainly, and unchecked masks it
        // again.
        activity.findViewById(R.id.checkBox).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        activity.findViewById(R.id.checkBox).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void submitSendsNetworkAndPassword() {
        ConnectedActivity activity = ready();
        submit(activity, 1, "office-pw");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buffering).getVisibility());
        assertEquals(activity.getString(R.string.send_config), status(activity));
        // The written bytes join network and password with "<&>", here "Office" and "office-pw";
        // WifiDevice splits on the first "<&>" to check them.
        assertEquals("Office<&>office-pw", new String(shadowOf(device.gatt).getLatestWrittenBytes()));
    }

    @Test
    public void joinedDeviceOpensSuccessWithItsName() {
        ConnectedActivity activity = ready();
        // Home with "secret" matches WifiDevice's table, so pass(0) delivers
        // "wifi:True:Home:Plug-7". The progress view must then be hidden and the success dialog
        // shown.
        submit(activity, 0, "secret");
        pass(0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buffering).getVisibility());

        okay(activity, R.string.gocc4all_connected);
        Intent success = shadowOf(activity).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("Plug-7", success.getStringExtra(ConnectedActivity.EXTRAS_DEVICE_NAME));
    }

    @Test
    public void wrongPasswordShowsFailureAndMaySendAgain() {
        ConnectedActivity activity = ready();
        // With a wrong password, WifiDevice notifies "wifi:False:Office". Status, dialog and toast
        // must all report the failure, and a later correct submit on the same screen must still
        // succeed.
        submit(activity, 1, "wrong");
        pass(0);
        assertEquals(activity.getString(R.string.wifi_error_toast), status(activity));
        okay(activity, R.string.setup_failed);
        assertEquals(activity.getString(R.string.wifi_error_toast), ShadowToast.getTextOfLatestToast());

        submit(activity, 1, "office-pw");
        pass(0);
        okay(activity, R.string.gocc4all_connected);
    }

    @Test
    public void lostDeviceOffersScanningAgain() {
        ConnectedActivity activity = ready();
        // A disconnection after setup must offer a retry dialog whose Okay reopens
        // ScanningActivity and finishes this screen.
        shadowOf(device.gatt).notifyDisconnection(device.address);
        okay(activity, R.string.try_again);
        assertOpened(activity, ScanningActivity.class);
    }

    @Test
    public void errorStatusesLeadToTryAgain() {
        // Each status is fed to WifiDevice, which holds the shadow's callback slot and posts the
        // change on, so it reaches the activity at pass(0). Whatever the status, the activity must
        // disconnect and show the retry dialog. A fresh activity each round keeps earlier dialogs
        // from counting.
        for (int status : new int[]{BluetoothGatt.GATT_FAILURE, 19, 133}) {
            ConnectedActivity activity = ready();
            shadowOf(device.gatt).getGattCallback().onConnectionStateChange(device.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            pass(0);
            assertFalse(shadowOf(device.gatt).isConnected());
            okay(activity, R.string.try_again);
        }
    }

    @Test
    public void missingServiceOrCharacteristicLeadsToTryAgain() {
        // Two ways setup can fail: a service with an unrelated UUID, or the right service with no
        // characteristic in it.
        BluetoothGattService[] withoutCharacteristic = {
                new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(ConnectedActivity.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)};
        for (BluetoothGattService service : withoutCharacteristic) {
            ConnectedActivity activity = open().setup().get();
            ShadowBluetoothGatt gatt = shadowOf(device.gatt);
            // The swap happens before pass(1), so the delayed setup must find the characteristic
            // missing.
            gatt.removeDiscoverableService(device.service);
            gatt.addDiscoverableService(service);
            pass(1);
            okay(activity, R.string.try_again);
        }
    }

    @Test
    public void noServicesWithin15SecondsGoesBackToScanning() {
        ConnectedActivity activity = open().setup().get();
        // With no service at all, one second must not end the screen yet. Only past the 15 second
        // timeout must it disconnect and reopen scanning, without a dialog.
        shadowOf(device.gatt).removeDiscoverableService(device.service);
        pass(1);
        assertFalse(activity.isFinishing());
        pass(15);
        assertFalse(shadowOf(device.gatt).isConnected());
        assertOpened(activity, ScanningActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedReadLeadsToTryAgain() {
        ConnectedActivity activity = ready();
        // WifiDevice forwards reads to the activity at once, unlike connection changes, so okay's
        // own pass(0) is enough.
        shadowOf(device.gatt).getGattCallback().onCharacteristicRead(device.gatt, device.characteristic, BluetoothGatt.GATT_FAILURE);
        okay(activity, R.string.try_again);
    }

    @Test
    public void submitBeforeSetUpDisconnects() {
        ConnectedActivity activity = open().setup().get();
        // Submit pressed before the delayed setup has found the characteristic must disconnect
        // instead of writing.
        activity.findViewById(R.id.submit).performClick();
        assertFalse(shadowOf(device.gatt).isConnected());
        okay(activity, R.string.try_again);
    }

    @Test
    public void backDisconnectsAndCloses() {
        ConnectedActivity activity = ready();
        // Back must disconnect and finish, and no dialog may appear even after posted callbacks
        // run.
        activity.onBackPressed();
        assertFalse(shadowOf(device.gatt).isConnected());
        assertTrue(activity.isFinishing());
        pass(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        //still connecting
        ActivityController<ConnectedActivity> connecting = open().setup();
        connecting.get().onBackPressed();
        // Leaving while the connection is still being set up must still close the GATT once the
        // activity is destroyed.
        connecting.pause().stop().destroy();
        assertTrue(shadowOf(device.gatt).isClosed());
    }
}
