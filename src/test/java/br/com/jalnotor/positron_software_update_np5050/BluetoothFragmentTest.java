/*
 * Drives the real MainActivity and its fragment under Robolectric, feeding Bluetooth broadcasts by
 * hand and checking the switch, scan button, device list, dialogs, toasts and bond states. Each
 * broadcast is followed by draining the main looper, so the fragment's receivers have run before
 * any assertion. The firmware transfer runs on its own thread, so the transfer tests poll with
 * waitUntil and act as the remote unit through the shadow RFCOMM socket: they read a length header
 * and the firmware from its output sink, then feed back one reply byte. Most tests build their
 * state through a shared helper chain of start, list and startWithUnit.
 */
package br.com.jalnotor.positron_software_update_np5050;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import pst.com.br.np5050updatetool.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothFragmentTest {
    /**
     * The shadowed default adapter; tests enable it, set its bonded devices or check its discovery
     * state through it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs everything queued on the main looper, so broadcasts, dialog clicks and posted UI
     * updates finish before the caller reads the screen.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setCreatedBond(true) lets a createBond call on this device report success; name and bond
     * state set the starting point for the fragment's filters.
     */
    private static BluetoothDevice device(String mac, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the fragment's
        // views and receivers exist before any broadcast is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void send(String action, BluetoothDevice device) {
        activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private void sendState(int state) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    private ListView list() {
        return activity.findViewById(R.id.lv_paired);
    }

    /** Lists the devices as a scan that found them does. */
    private void list(BluetoothDevice... devices) {
        // Each found broadcast runs through the same receiver as a real scan, so name filtering
        // and duplicate checks apply; the finished broadcast carries a null device.
        for (BluetoothDevice device : devices) {
            send(BluetoothDevice.ACTION_FOUND, device);
        }
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
    }

    private View updateButton(int row) {
        // Child index equals row only while every row is on screen, which holds for the one or two
        // rows these tests list.
        return list().getChildAt(row).findViewById(R.id.btn_update);
    }

    private boolean showedToast(int id) {
        return ShadowToast.showedToast(activity.getString(id));
    }

    /** Starts with Bluetooth on and one unit listed. */
    private BluetoothDevice startWithUnit(int bondState) {
        // Enabled before start so the fragment sees Bluetooth already on and enables scanning and
        // the rows.
        shadowOf(adapter).setEnabled(true);
        start();
        BluetoothDevice unit = device("00:11:22:33:44:01", "NP5050-A", bondState);
        list(unit);
        return unit;
    }

    /** Lists a bonded unit, taps its update button and waits until the transfer widgets show. */
    private BluetoothDevice tapUpdateOnBondedUnit() throws Exception {
        BluetoothDevice unit = startWithUnit(BluetoothDevice.BOND_BONDED);
        // The click starts the transfer on another thread, so the widgets are not yet shown when
        // it returns.
        updateButton(0).performClick();
        waitUntil(() -> transferUi() == View.VISIBLE);
        return unit;
    }

    private int transferUi() {
        return activity.findViewById(R.id.progressBarTransfer).getVisibility();
    }

    /**
     * Lets the transfer thread run, handling what it posts to the main looper. That thread shows
     * toasts as it goes, so a check that reads them while one is added is tried again.
     */
    private static void waitUntil(BooleanSupplier condition) throws Exception {
        // 200 tries of 50 ms each give the condition about 10 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // A ConcurrentModificationException here means the transfer thread added a toast while
            // the check read them, so that try is skipped and repeated.
            try {
                if (condition.getAsBoolean()) return;
            } catch (ConcurrentModificationException e) {
            }
            Thread.sleep(50);
            idle();
        }
        fail();
    }

    /** Plays the unit: reads the size header and the firmware, then answers one byte. */
    private byte[] receiveFirmware(BluetoothDevice unit, int reply) throws Exception {
        // Reaches the device's socket, whose output sink holds what the fragment wrote.
        ShadowBluetoothSocket socket = shadowOf(unit.createRfcommSocketToServiceRecord(null));
        DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
        // The header is a 4-byte big-endian int from readInt; bytes 00 00 10 00 would mean 4096
        // firmware bytes follow.
        byte[] firmware = new byte[in.readInt()];
        in.readFully(firmware);
        // The single reply byte goes back only after the whole firmware has been read, as the unit
        // would send it.
        socket.getInputStreamFeeder().write(reply);
        waitUntil(() -> transferUi() == View.INVISIBLE);
        // Nothing may follow the header and firmware; extra bytes, such as a second transfer
        // started by another tap, would fail here.
        assertEquals(0, socket.getOutputStreamSink().available());
        return firmware;
    }

    @Test
    public void startShowsScreenNoticeAndAsksToTurnBluetoothOn() {
        start();
        assertFalse(((Switch) activity.findViewById(R.id.swt_connect)).isChecked());
        assertFalse(activity.findViewById(R.id.btn_scan_devices).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarTransfer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewTransferStatus).getVisibility());
        // Location permission is requested at start; scanning for nearby devices needs it.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Two dialogs appear at start: the first carries alert_1 and the latest offers to turn
        // Bluetooth on, which its positive button does.
        assertEquals(activity.getString(R.string.alert_1), shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage());
        AlertDialog turnOn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_2), shadowOf(turnOn).getMessage());
        turnOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void startWithoutAdapterDisablesSwitchAndWarns() {
        // With Bluetooth reported as unsupported, the fragment must disable the switch and warn
        // instead of offering to turn it on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertFalse(activity.findViewById(R.id.swt_connect).isEnabled());
        assertEquals(activity.getString(R.string.are_you_sure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void bluetoothOnListsBondedUnitsAndOffLocksThem() {
        start();
        Switch bluetoothSwitch = activity.findViewById(R.id.swt_connect);
        // The switch turns the adapter on and off directly, before any state broadcast arrives.
        bluetoothSwitch.performClick();
        assertTrue(adapter.isEnabled());
        bluetoothSwitch.performClick();
        assertFalse(adapter.isEnabled());

        BluetoothDevice unit = device("00:11:22:33:44:01", "NP5050-A", BluetoothDevice.BOND_BONDED);
        // Three bonded devices: a unit, a device with another name and a nameless one; only the
        // unit should be listed.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(unit, device("00:11:22:33:44:02", "Headset", BluetoothDevice.BOND_BONDED), ShadowBluetoothDevice.newInstance("00:11:22:33:44:03"))));
        // The state broadcast alone, sent while the adapter is off, must fill the list and bring
        // up the switch, row button and scan button.
        sendState(BluetoothAdapter.STATE_ON);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(unit, ((DeviceItem) list().getAdapter().getItem(0)).getDevice());
        assertTrue(bluetoothSwitch.isChecked());
        assertTrue(adapter.isEnabled());
        assertTrue(updateButton(0).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_scan_devices).isEnabled());

        // Turning off keeps the row listed but locks its button and the scan button.
        sendState(BluetoothAdapter.STATE_OFF);
        assertFalse(bluetoothSwitch.isChecked());
        assertFalse(updateButton(0).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_scan_devices).isEnabled());
    }

    @Test
    public void scanListsEachMatchingUnitOnceAndCancelStopsIt() {
        shadowOf(adapter).setEnabled(true);
        start();
        activity.findViewById(R.id.btn_scan_devices).performClick();
        assertTrue(adapter.isDiscovering());
        // The scanning dialog appears on the discovery-started broadcast, not on the click itself.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        Dialog scanning = ShadowDialog.getLatestDialog();
        assertTrue(scanning.isShowing());

        BluetoothDevice first = device("00:11:22:33:44:01", "NP5050-A", BluetoothDevice.BOND_NONE);
        send(BluetoothDevice.ACTION_FOUND, first);
        send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:02", "NP5050-B", BluetoothDevice.BOND_NONE));
        // Same address as the first device, so it must not add a second row.
        send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:01", "NP5050-A", BluetoothDevice.BOND_NONE));
        // A device with another name and a nameless one are both skipped, leaving two rows.
        send(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:03", "Headset", BluetoothDevice.BOND_NONE));
        send(BluetoothDevice.ACTION_FOUND, ShadowBluetoothDevice.newInstance("00:11:22:33:44:04"));
        send(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(2, list().getAdapter().getCount());
        assertEquals(first, ((DeviceItem) list().getAdapter().getItem(0)).getDevice());
        // Each listed unit gets its own toast, with its name appended to the found_device text.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.found_device) + " NP5050-A"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.found_device) + " NP5050-B"));
        assertFalse(scanning.isShowing());

        activity.findViewById(R.id.btn_scan_devices).performClick();
        // The test still holds the dialog from the first scan, so the second scan must show that
        // same instance; its negative button cancels discovery.
        send(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null);
        ((AlertDialog) scanning).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(adapter.isDiscovering());
        assertFalse(scanning.isShowing());
    }

    @Test
    public void updateOnUnpairedUnitAsksToPair() {
        BluetoothDevice unit = startWithUnit(BluetoothDevice.BOND_NONE);
        updateButton(0).performClick();
        AlertDialog bond = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_3), shadowOf(bond).getMessage());
        // Declining leaves the unit unbonded; the next tap asks again and accepting bonds it.
        bond.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_NONE, unit.getBondState());

        updateButton(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, unit.getBondState());
    }

    @Test
    public void pairingLinkLocksRowsAndScanUntilDisconnect() {
        BluetoothDevice unit = startWithUnit(BluetoothDevice.BOND_NONE);
        // Each round sends the pairing request and link broadcasts twice, so repeated locks must
        // not stack: one disconnect unlocks. The second round checks that locking works again
        // after an unlock.
        for (int pairing = 0; pairing < 2; pairing++) {
            for (int link = 0; link < 2; link++) {
                send(BluetoothDevice.ACTION_PAIRING_REQUEST, unit);
                send(BluetoothDevice.ACTION_ACL_CONNECTED, unit);
            }
            assertFalse(updateButton(0).isEnabled());
            assertFalse(activity.findViewById(R.id.btn_scan_devices).isEnabled());
            send(BluetoothDevice.ACTION_ACL_DISCONNECTED, unit);
            assertTrue(updateButton(0).isEnabled());
            assertTrue(activity.findViewById(R.id.btn_scan_devices).isEnabled());
        }
    }

    @Test
    public void startDropsBondsOfMatchingUnitsOnly() {
        BluetoothDevice unit = device("00:11:22:33:44:01", "NP5050-A", BluetoothDevice.BOND_BONDED);
        BluetoothDevice other = device("00:11:22:33:44:02", "Headset", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(unit, other, ShadowBluetoothDevice.newInstance("00:11:22:33:44:03"))));
        start();
        assertEquals(BluetoothDevice.BOND_NONE, unit.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, other.getBondState());
    }

    @Test
    public void updateSendsFirmwareAndDropsBondOnAck() throws Exception {
        BluetoothDevice unit = tapUpdateOnBondedUnit();
        ProgressBar bar = activity.findViewById(R.id.progressBarTransfer);
        InputStream raw = activity.getResources().openRawResource(R.raw.raw);
        // available() is taken as the full length of the raw resource, and the progress bar's
        // maximum must equal it.
        byte[] expected = new byte[raw.available()];
        new DataInputStream(raw).readFully(expected);
        assertEquals(expected.length, bar.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewTransferStatus).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_scan_devices).isEnabled());

        // A second tap while the transfer runs must not send anything more; receiveFirmware checks
        // that the sink holds no extra bytes.
        updateButton(0).performClick();

        // Reply 0xAA must bring the alert_7 and alert_4 toasts, drop the bond and reset the
        // transfer widgets and scan button.
        assertArrayEquals(expected, receiveFirmware(unit, 0xAA));
        assertTrue(showedToast(R.string.alert_7));
        assertTrue(showedToast(R.string.alert_4));
        assertEquals(BluetoothDevice.BOND_NONE, unit.getBondState());
        assertEquals(0, bar.getProgress());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewTransferStatus).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_scan_devices).isEnabled());
    }

    @Test
    public void updateRefusedByUnitKeepsBond() throws Exception {
        BluetoothDevice unit = tapUpdateOnBondedUnit();
        // Reply 0x55 must bring alert_5 instead and leave the unit bonded.
        receiveFirmware(unit, 0x55);
        assertTrue(showedToast(R.string.alert_5));
        assertFalse(showedToast(R.string.alert_4));
        assertEquals(BluetoothDevice.BOND_BONDED, unit.getBondState());
    }

    @Test
    public void leavingTheScreenDuringAnUpdateDoesNotCrashWhenItEnds() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The transfer thread finishes after the activity is destroyed, so any exception it throws
        // is caught here instead of being lost; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            BluetoothDevice unit = tapUpdateOnBondedUnit();
            // The screen is torn down while the unit has not yet replied, so the transfer ends
            // with no views or activity left.
            controller.pause().stop().destroy();
            ShadowBluetoothSocket socket = shadowOf(unit.createRfcommSocketToServiceRecord(null));
            DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
            in.readFully(new byte[in.readInt()]);
            socket.getInputStreamFeeder().write(0xAA);
            waitUntil(() -> unit.getBondState() == BluetoothDevice.BOND_NONE);
            // Gives the transfer thread time to finish its remaining work after dropping the bond,
            // so a late crash would still be recorded.
            Thread.sleep(500);
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void updateWithoutLinkWarnsAndCanBeTriedAgain() throws Exception {
        BluetoothDevice unit = device("00:11:22:33:44:01", "NP5050-A", BluetoothDevice.BOND_BONDED);
        // Closing the device's socket first makes the fragment's connection attempt fail, which
        // should bring the alert_6 warning.
        unit.createRfcommSocketToServiceRecord(null).close();
        shadowOf(adapter).setEnabled(true);
        start();
        list(unit);
        for (int attempt = 0; attempt < 2; attempt++) {
            // Cleared on each attempt, so the second attempt must show alert_6 again on its own.
            shadowOf(activity.getApplication()).getShownToasts().clear();
            updateButton(0).performClick();
            waitUntil(() -> showedToast(R.string.alert_6) && transferUi() == View.INVISIBLE);
        }
        // alert_7, which a completed transfer shows, must never appear, and scanning must be
        // enabled again after both failures.
        assertFalse(showedToast(R.string.alert_7));
        assertTrue(activity.findViewById(R.id.btn_scan_devices).isEnabled());
    }
}
