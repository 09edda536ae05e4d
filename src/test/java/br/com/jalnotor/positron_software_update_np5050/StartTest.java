package br.com.jalnotor.positron_software_update_np5050;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pst.com.br.np5050updatetool.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsScreenNoticeAndAsksToTurnBluetoothOn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((Switch) activity.findViewById(R.id.swt_connect)).isChecked());
        assertFalse(activity.findViewById(R.id.btn_scan_devices).isEnabled());
        assertNotNull(activity.findViewById(R.id.lv_paired));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarTransfer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewTransferStatus).getVisibility());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.alert_1), shadowOf((AlertDialog) ShadowAlertDialog.getShownDialogs().get(0)).getMessage());
        AlertDialog turnOn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_2), shadowOf(turnOn).getMessage());
        turnOn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
