/*
 * Lists Bluetooth devices whose name contains a filter text, and sends a bundled raw firmware
 * resource to a bonded one over an RFCOMM socket. A broadcast receiver, registered from onStart to
 * onStop, reacts to adapter, discovery, bond, pairing and ACL events by rebuilding the device list
 * and posting state codes to a handler that enables or disables the switch, list and scan button.
 * Tapping a list entry either asks to bond or, once bonded, starts a worker thread that writes a
 * size header and the firmware, waits for a one-byte reply and unbonds on success. onCreateView
 * must run before onStart, since it builds the intent filter and the task the receiver uses.
 */
package br.com.jalnotor.positron_software_update_np5050;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import pst.com.br.np5050updatetool.R;

public class BluetoothFragment extends Fragment {
    /**
     * UUID passed to createRfcommSocketToServiceRecord when the transfer socket is opened.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    Button scanButton;
    /**
     * Its max is the firmware byte count and its progress the bytes written so far.
     */
    ProgressBar transferProgressBar;
    TextView transferStatusView;
    private static final String TAG = BluetoothFragment.class.getName();
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    private ArrayList<BluetoothDevice> bondedDevices = new ArrayList<>();
    private ArrayList<DeviceItem> deviceItems = new ArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    private ListView pairedListView;
    private Switch bluetoothSwitch;
    /**
     * Last state code taken from a handler message; it starts at 0, which the handler treats as no
     * change.
     */
    private int connectionState;
    private IntentFilter intentFilter;
    private BluetoothDevice selectedDevice;
    private ProgressDialog scanProgressDialog;
    private PairingAnimationTask pairingTask;
    /**
     * Substring a device name must contain to be listed, added from a scan or unbonded at
     * start-up; devices with a null name are skipped in each of these checks.
     */
    private String deviceNameFilter = "NP5050";
    /**
     * Set when discovery reports the address stored in selectedDevice; the scan button resets it.
     */
    private boolean deviceFound = false;
    /**
     * Set when a targeted discovery ends with its device found; while it is true, each later
     * discovery end just refreshes the list.
     */
    private boolean connecting = false;
    /**
     * Set by a pairing request broadcast and cleared on ACL disconnect; only while it is set does
     * an ACL connection start the pairing task.
     */
    private boolean pairingRequested = false;
    /**
     * Blocks a second concurrent transfer; it is set on the calling thread and cleared by the
     * worker thread, hence volatile.
     */
    private volatile boolean transferring;
    private DialogInterface.OnClickListener dialogClickListener;
    /**
     * The socket and its two streams belong to the worker thread of the current transfer, which
     * closes them when it ends.
     */
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private InputStream firmwareStream;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BTAction", action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing; it matches no case, so nothing
                // happens.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Rebuilds the list from bonded devices only, dropping any discovered
                        // entries, then posts state 3 to turn the switch on and enable the list
                        // and scan button.
                        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                        deviceItems = new ArrayList<>();
                        for (BluetoothDevice device : devices) {
                            if (device.getName() != null && device.getName().contains(deviceNameFilter)) {
                                deviceItems.add(new DeviceItem(device));
                            }
                        }
                        deviceAdapter.setDevices(deviceItems);
                        deviceAdapter.notifyDataSetChanged();
                        uiHandler.obtainMessage(2, 3).sendToTarget();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // State 4 turns the switch off and disables the list and scan button.
                        uiHandler.obtainMessage(2, 4).sendToTarget();
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Lists are reset only for a plain scan; a scan that looks for a chosen device
                // keeps the current entries.
                if (selectedDevice == null) {
                    bondedDevices = new ArrayList<>();
                    deviceItems = new ArrayList<>();
                }
                scanProgressDialog.show();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A targeted scan that found its device marks the connection as started, one that
                // missed it shows a toast, and any other scan shows the collected entries.
                boolean deviceSelected = selectedDevice != null;
                if (!connecting & deviceSelected) {
                    if (deviceFound) {
                        connecting = true;
                        Log.d("PageBT", "connect");
                    } else {
                        showToast(selectedDevice.getName() + " not founded");
                    }
                } else {
                    deviceAdapter.setDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
                scanProgressDialog.dismiss();
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                pairingRequested = true;
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getName() != null && device.getName().contains(deviceNameFilter)) {
                    // A match on the chosen device's address stops discovery at once, which then
                    // raises the finished event.
                    if (selectedDevice != null && selectedDevice.getAddress().equals(device.getAddress())) {
                        deviceFound = true;
                        bluetoothAdapter.cancelDiscovery();
                        Log.d("PageBT", "Device founded:" + device.getName());
                    } else {
                        // Linear search by address, so a device reported twice in one discovery is
                        // listed once; the toast is shown either way.
                        boolean founded = false;
                        for (DeviceItem item : deviceItems) {
                            if (item.getDevice().getAddress().equals(device.getAddress())) {
                                founded = true;
                            }
                        }
                        if (!founded) {
                            deviceItems.add(new DeviceItem(device));
                        }
                        showToast(getResources().getString(R.string.found_device) + " " + device.getName());
                    }
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) || BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Re-binds the same list so the adapter redraws its rows for the new bond or
                // connection state.
                deviceAdapter.setDevices(deviceItems);
                deviceAdapter.notifyDataSetChanged();
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // Only an ACL link that follows a pairing request locks the list and starts the
                // background task, unless it is already running.
                if (pairingRequested) {
                    setDevicesEnabled(false);
                    if (pairingTask.getStatus() == AsyncTask.Status.PENDING)
                        pairingTask.execute();
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // The list and scan button unlock whenever an ACL link drops, whether or not a
                // pairing was requested.
                setDevicesEnabled(true);
                // Stops the background task's loop, so it ends and onPostExecute runs. A task runs
                // only once, so the next pairing gets a new one.
                if (pairingTask.getStatus() == AsyncTask.Status.RUNNING) {
                    pairingTask.stop();
                    pairingTask = new PairingAnimationTask();
                }
                pairingRequested = false;
            }
        }
    };
    private DeviceListAdapter deviceAdapter;
    /**
     * Runs UI changes for messages with what 2 and an Integer state in obj; what 1 is accepted and
     * ignored. States 1 and 2 disable the list and scan button, 3 turns the switch on and enables
     * them, 4 turns it off and disables them.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    // The cast unboxes obj, so each what 2 message must carry a non-null Integer.
                    connectionState = (int) msg.obj;
                    switch (connectionState) {
                        case 0:
                            // State 0 leaves the UI unchanged
                            break;
                        case 1:
                            setDevicesEnabled(false);
                            scanButton.setEnabled(false);
                            break;
                        case 2:
                            scanButton.setEnabled(false);
                            setDevicesEnabled(false);
                            break;
                        case 3:
                            // Flips the switch only if it differs; a flip fires the switch
                            // listener, which calls enable on an adapter that is already on.
                            if (!bluetoothSwitch.isChecked())
                                bluetoothSwitch.setChecked(true);
                            setDevicesEnabled(true);
                            scanButton.setEnabled(true);
                            break;
                        case 4:
                            if (bluetoothSwitch.isChecked())
                                bluetoothSwitch.setChecked(false);
                            setDevicesEnabled(false);
                            scanButton.setEnabled(false);
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * Asks the user to confirm bonding; both buttons share one listener, which acts on the
     * positive button only.
     */
    private void showBondDialog(BluetoothDevice device) {

        BondDialogListener bondClickListener = new BondDialogListener(device);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alert_3).setPositiveButton("Ok", bondClickListener)
                .setNegativeButton("Cancel", bondClickListener).show();
    }
    /**
     * Starts one firmware upload to a bonded device, refusing with a toast while another is
     * running. It sets up the progress bar and shows the transfer widgets on the calling thread,
     * then connects and sends on a new thread that clears the flag and hides the widgets on both
     * of its exit paths.
     */
    private void startTransfer(final BluetoothDevice device){
        if(transferring){
            Toast.makeText(getActivity(), R.string.alert_7,Toast.LENGTH_SHORT).show();
            return;
        }
        transferring = true;
        selectedDevice = device;
        // Each transfer opens a fresh stream on the raw resource, and the worker closes it.
        firmwareStream = getResources().openRawResource(R.raw.raw);
        int size = 0;
        try {
            // available() serves as the total byte count; if it throws, size stays 0 and the bar's
            // max is 0.
            size = firmwareStream.available();
        } catch (Exception e) {
        }
        transferProgressBar.setMax(size);
        transferProgressBar.setProgress(0);
        // Shown on this thread, so that it comes before the worker thread's hide, however fast
        // that thread ends.
        new UiUpdateThread(this, true).run();
        // Toasts are built here, where the activity is at hand, and only shown from the worker
        // thread.
        final Toast connectingToast = Toast.makeText(getActivity(), R.string.alert_8,Toast.LENGTH_SHORT);
        final Toast transferStartToast = Toast.makeText(getActivity(), R.string.alert_9,Toast.LENGTH_SHORT);
        final Toast connectFailToast = Toast.makeText(getActivity(), R.string.alert_6,Toast.LENGTH_SHORT);
        final Toast ackOkToast = Toast.makeText(getActivity(), R.string.alert_4,Toast.LENGTH_SHORT);
        final Toast ackFailToast = Toast.makeText(getActivity(), R.string.alert_5,Toast.LENGTH_SHORT);
        Thread transferThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("StoreVersionBT", "Connecting");
                    connectingToast.show();
                    bluetoothSocket = selectedDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocking connect, which is why it runs on the worker thread. Any failure
                    // here closes the socket and the firmware stream, clears the flag, hides the
                    // transfer widgets and ends the thread.
                    bluetoothSocket.connect();
                    outputStream = bluetoothSocket.getOutputStream();
                    inputStream = bluetoothSocket.getInputStream();
                } catch (Exception e) {
                    connectFailToast.show();
                    try{bluetoothSocket.close();}catch(Exception e1){}
                    try{firmwareStream.close();}catch(Exception e1){}
                    Lock lock = new ReentrantLock(true);
                    lock.lock();
                    transferring = false;
                    lock.unlock();
                    setTransferUi(false);
                    Log.d("StoreVersionBT", "Transfering Value " + transferring);
                    return;
                }
                try {
                    Log.d("StoreVersionBT", "Connected");
                    // 4-byte big-endian size header, followed by the firmware bytes
                    int size = firmwareStream.available();
                    byte[] sizeBytes = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(size).array();
                    outputStream.write(sizeBytes);
                    // Copies in 1024-byte chunks; a 2500-byte image usually goes as 1024, 1024 and
                    // 452, with the bar advanced by each chunk's length.
                    byte[] buf = new byte[1024];
                    int len;
                    int transferedBytes = 0;
                    Log.d("StoreVersionBT", "Transferring");
                    transferStartToast.show();
                    while ((len = firmwareStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                        transferedBytes += len;
                        transferProgressBar.setProgress(transferedBytes);
                    }
                    Log.d("StoreVersionBT", "Waiting ACK");
                    // Polls every 500 ms for about 5 s, so roughly ten sleeps at most, stopping as
                    // soon as any byte is waiting.
                    long millis = System.currentTimeMillis() + 5000;
                    while (System.currentTimeMillis() < millis && inputStream.available() == 0)
                        Thread.sleep(500);
                    Log.d("StoreVersionBT", "App sent");
                    // Only the first reply byte is read; 0xAA counts as success and any other
                    // value as failure.
                    if (inputStream.available() != 0) {
                        byte data = (byte) inputStream.read();
                        if (data == (byte) 0xAA) {
                            ackOkToast.show();
                            Log.d("StoreVersionBT", "Ack correctly received");
                            // removeBond is hidden API, reached through reflection
                            try{
                                selectedDevice.getClass().getMethod("removeBond").invoke(selectedDevice);
                            }catch(Exception e){}
                        } else {
                            ackFailToast.show();
                            Log.d("StoreVersionBT", "Ack incorrectly received = " + data);
                        }
                    } else {
                        ackFailToast.show();
                        Log.d("StoreVersionBT", "Ack receive timeout");
                    }
                } catch (Exception e) {
                    ackFailToast.show();
                    Log.d("StoreVersionBT", "Transmission fail " + e.toString());
                } finally {
                    // Each close is guarded on its own, so one failure skips neither the other
                    // closes nor the flag reset and UI hide.
                    try{outputStream.close();}catch(Exception e){}
                    try{inputStream.close();}catch(Exception e){}
                    try{bluetoothSocket.close();}catch(Exception e){}
                    try{firmwareStream.close();}catch(Exception e){}
                    transferProgressBar.setProgress(0);
                    Lock lock = new ReentrantLock(true);
                    lock.lock();
                    transferring = false;
                    lock.unlock();
                    setTransferUi(false);
                    Log.d("StoreVersionBT", "Transfering Value " + transferring);
                }
            }
        });
        transferThread.start();

    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies one flag to every current list entry through setSelected, sets the scan button to
     * match and redraws the list.
     */
    private void setDevicesEnabled(boolean enabled) {
        for (DeviceItem item : deviceItems) {
            item.setSelected(enabled);
        }
        scanButton.setEnabled(enabled);
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Runs the update through a new thread that hands the work to the UI thread, so the worker
     * thread can call it.
     */
    private void setTransferUi(boolean visible) {
        new UiUpdateThread(this, visible).start();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // A null adapter means no Bluetooth; the dialog's yes then does nothing, since the
        // listener checks for null.
        if (bluetoothAdapter == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "mBluetoothAdapter disable");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.alert_2).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        // Registered here and unregistered in onStop, so events are handled only while the
        // fragment is started; intentFilter must already be built by onCreateView.
        getActivity().registerReceiver(stateReceiver, intentFilter);
        // Discovery results need location permission on newer Android versions, so it is requested
        // here if not yet granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
        }
        super.onStart();
        // An informational dialog is shown every time the fragment starts.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.alert_1).setPositiveButton("Ok", null).show();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(stateReceiver);
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_version_bt, container, false);

        scanButton = view.findViewById(R.id.btn_scan_devices);
        pairedListView = view.findViewById(R.id.lv_paired);
        deviceAdapter = new DeviceListAdapter(getActivity());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothSwitch = view.findViewById(R.id.swt_connect);
        transferProgressBar = view.findViewById(R.id.progressBarTransfer);
        transferStatusView = view.findViewById(R.id.textViewTransferStatus);
        transferring = false;
        // Hidden on this thread, so that the scan button state set below is not overwritten later.
        new UiUpdateThread(this, false).run();
        // Tapping row n reads deviceItems at n, so the adapter's rows must follow that list's
        // order; bonded devices start a transfer, others get the bond prompt.
        deviceAdapter.setListener(new DeviceListAdapter.OnItemActionListener() {
            @Override
            public void onItemUpdate(int position) {
                BluetoothDevice device = deviceItems.get(position).getDevice();
                if(device.getBondState() == BluetoothDevice.BOND_BONDED){
                    startTransfer(device);
                }else{
                    showBondDialog(device);
                }
            }
        });
        if (bluetoothAdapter == null) {
            bluetoothSwitch.setEnabled(false);
            scanButton.setEnabled(false);
            Log.d(TAG, "BT off");
        } else {
            // Every already-bonded device whose name passes the filter is unbonded through
            // reflection at start-up, so each must be bonded again before a transfer; errors are
            // ignored.
            bondedDevices.addAll(bluetoothAdapter.getBondedDevices());
            for(BluetoothDevice device : bondedDevices){
                if(device.getName() != null && device.getName().contains(deviceNameFilter)){
                    try {
                        device.getClass().getMethod("removeBond").invoke(device);
                    } catch (Exception e) {}
                }
            }
            deviceAdapter.setDevices(deviceItems);
            pairedListView.setAdapter(deviceAdapter);

            // The switch is matched to the adapter before its listener is attached, so this does
            // not toggle the adapter.
            if (!bluetoothAdapter.isEnabled()){
                bluetoothSwitch.setChecked(false);
                scanButton.setEnabled(false);
            }
            else {
                bluetoothSwitch.setChecked(true);
            }
        }
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    bluetoothAdapter.enable();
                else
                    bluetoothAdapter.disable();
            }
        });
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the chosen device makes the next discovery a plain scan that resets and
                // rebuilds the list.
                deviceFound = false;
                selectedDevice = null;
                bluetoothAdapter.startDiscovery();
            }
        });
        scanProgressDialog = new ProgressDialog(getActivity());
        scanProgressDialog.setMessage(getResources().getString(R.string.scanning));
        // Only the Cancel button closes the dialog, and it also stops discovery.
        scanProgressDialog.setCancelable(false);
        scanProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                bluetoothAdapter.cancelDiscovery();
            }
        });
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        // Posts the current state, 0 on first creation, which leaves the UI as set above.
        uiHandler.obtainMessage(2, connectionState).sendToTarget();

        // Shared by both prompts in onResume; yes enables the adapter if one exists, and no does
        // nothing.
        dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE && bluetoothAdapter != null)
                    bluetoothAdapter.enable();
            }
        };
        // Fresh task for the receiver's ACL handling; an AsyncTask can be executed only once.
        pairingTask = new PairingAnimationTask();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs the grant result for request code 57005 only; other codes fall through.
        switch (requestCode) {
            case 57005:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Log.d("StoreVersionBT", "Allowed Bluetooth");
                else
                    Log.d("StoreVersionBT", "Denied Bluetooth");
                break;
            default:
                break;
        }
    }

    /**
     * Sleeps in one-second steps until stop is called, building a fade-in animation before it
     * starts and a fade-out after it ends.
     */
    private class PairingAnimationTask extends AsyncTask<Void, Void, Void> {
        boolean running = true;

        @Override
        protected Void doInBackground(Void... params) {
            // stop can take up to about a second to be noticed, since the flag is checked between
            // sleeps.
            while (running) {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        public void stop() {
            running = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.d(TAG, "onPostExecute");
            fadeOutAnimation = new AlphaAnimation(1f, 0);
            fadeOutAnimation.setDuration(200);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Re-arms the flag on the UI thread before doInBackground starts.
            running = true;
            Log.d(TAG, "onPreExecute");
            fadeInAnimation = new AlphaAnimation(0, 1f);
            fadeInAnimation.setDuration(200);
        }
    }

    /**
     * Bonds the given device when the dialog's positive button is pressed; createBond is looked up
     * by reflection and failures are only printed.
     */
    private class BondDialogListener implements DialogInterface.OnClickListener {

        BluetoothDevice device;

        public BondDialogListener(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Log.d(TAG, "OK");
                try {
                    device.getClass().getMethod("createBond").invoke(device);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
