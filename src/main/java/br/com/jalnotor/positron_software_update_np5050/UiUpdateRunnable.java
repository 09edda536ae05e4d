/*
 * Applies one show-or-hide of the transfer widgets for a UiUpdateThread, meant to run on the UI
 * thread.
 */
package br.com.jalnotor.positron_software_update_np5050;

import android.view.View;

class UiUpdateRunnable implements Runnable {
    final UiUpdateThread thread;

    UiUpdateRunnable(UiUpdateThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        // The scan button is the inverse of visibility, locked while transfer widgets show.
        thread.fragment.scanButton.setEnabled(!thread.visible);
        thread.fragment.transferProgressBar.setVisibility(thread.visible ? View.VISIBLE : View.INVISIBLE);
        thread.fragment.transferStatusView.setVisibility(thread.visible ? View.VISIBLE : View.INVISIBLE);
    }
}
