/*
 * Hosts the Bluetooth screen by adding a BluetoothFragment to the activity's content view.
 */
package br.com.jalnotor.positron_software_update_np5050;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Launcher activity: puts the BluetoothFragment on screen.
 */
public class MainActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment it
        // already had, so adding another would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new BluetoothFragment()).commit();
        }
    }
}
