package br.com.jalnotor.positron_software_update_np5050;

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
        fragment.getActivity().runOnUiThread(new UiUpdateRunnable(this));
    }
}
