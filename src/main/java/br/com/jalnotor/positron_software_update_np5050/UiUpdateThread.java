package br.com.jalnotor.positron_software_update_np5050;

import android.app.Activity;

/**
 * A thread that only hands a UiUpdateRunnable to the activity's UI thread.
 */
class UiUpdateThread extends Thread {
    final BluetoothFragment fragment;
    final boolean visible;

    UiUpdateThread(BluetoothFragment fragment, boolean visible) {
        super();
        this.fragment = fragment;
        this.visible = visible;
    }

    public void run() {
        // A transfer can end after the user has left the screen, when the fragment has no activity.
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new UiUpdateRunnable(this));
    }
}
