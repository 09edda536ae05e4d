/*
 * Binds a list of DeviceItem rows to item_device views, with each device's name shown above its
 * address, and passes update-button taps to one listener by row position. The list given to
 * setDevices is kept by reference, so changes to it are read on the next getCount or getView.
 */
package br.com.jalnotor.positron_software_update_np5050;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pst.com.br.np5050updatetool.R;

/**
 * Shows each unit's name and address with an update button, enabled while the item is selected.
 */
class DeviceListAdapter extends BaseAdapter {
    /**
     * Gets the row index only; the receiver looks the item up itself, for example through getItem.
     */
    interface OnItemActionListener {
        void onItemUpdate(int position);
    }

    private final LayoutInflater inflater;
    /**
     * Empty until setDevices is called, so a fresh adapter reports zero rows.
     */
    private List<DeviceItem> devices = new ArrayList<>();
    private OnItemActionListener listener;

    DeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    void setDevices(List<DeviceItem> devices) {
        this.devices = devices;
    }

    void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public DeviceItem getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; every field is set again below, because a
        // recycled view still carries the previous row's text, enabled state and click listener.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_device, parent, false);
        DeviceItem item = devices.get(position);
        ((TextView) view.findViewById(R.id.tv_device)).setText(item.getDevice().getName() + "\n" + item.getDevice().getAddress());
        Button updateButton = view.findViewById(R.id.btn_update);
        updateButton.setEnabled(item.isSelected());
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was last bound; setListener must
                // have been called before any tap reaches here.
                listener.onItemUpdate(position);
            }
        });
        return view;
    }
}
