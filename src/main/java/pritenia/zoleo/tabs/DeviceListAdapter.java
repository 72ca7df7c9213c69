/*
 * Lists discovered Bluetooth LE devices for the user to pick one, keeping a single row per MAC
 * address. Tapping a row stores that device's MAC address and its name as the IMEI in
 * SettingsPrefs and persists both through Prefs. It then posts a BLEConnectRequestEvent on the
 * EventBus, leaving the actual connection to whoever subscribes.
 */
package pritenia.zoleo.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import pritenia.ble.BLEDevice;
import pritenia.ble.events.BLEConnectRequestEvent;
import pritenia.core.L;
import pritenia.core.Prefs;
import pritenia.core.SettingsPrefs;
import pritenia.zoleo.R;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private static final String TAG = DeviceListAdapter.class.getSimpleName();
    private ArrayList<BLEDevice> data = new ArrayList<>();
    /**
     * Persists the chosen device so the saved values survive beyond the static SettingsPrefs
     * fields.
     */
    private Prefs prefs;

    public DeviceListAdapter(Context context) {
        this.prefs = new Prefs(context);
    }

    /**
     * A device whose MAC address is already listed is ignored without notifying, so repeated scan
     * results do not add duplicate rows.
     */
    public void add(BLEDevice device) {
        //only add the device if new
        for (BLEDevice d : data) {
            if (d.getMacAddress().equals(device.getMacAddress())) {
                return;
            }
        }

        data.add(device);
        notifyItemInserted(data.size() - 1);
    }

    @NonNull
    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycleritem_device, viewGroup, false);

        return new DeviceListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListAdapter.ViewHolder holder, int position) {
        // Reads the holder's adapter position rather than the bound position argument.
        BLEDevice device = data.get(holder.getAdapterPosition());

        // The device name is shown as the IMEI value, prefixed by a fixed "IMEI" label.
        holder.tvDeviceName.setText(String.format(Locale.getDefault(), "%s %s", "IMEI", device.getName()));
        holder.clDevice.setOnClickListener(view -> {
            L.d(TAG, "Device listing tapped: " + device.getName() + " -> " + device.getMacAddress());

            //store mac address and imei
            SettingsPrefs.lastBTMacAddress = device.getMacAddress();
            SettingsPrefs.setMyConnectedZoleoIMEI(device.getName());
            prefs.saveString("lastBTMacAddress", SettingsPrefs.lastBTMacAddress);
            prefs.saveString("keyZoleoIMEI", SettingsPrefs.getMyConnectedZoleoIMEI());

            //connect
            EventBus.getDefault().post(new BLEConnectRequestEvent(true, device));
        });


    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Empties the list and redraws, for example before a new scan fills it again.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvDeviceName;
        public final ConstraintLayout clDevice;

        public ViewHolder(View v) {
            super(v);

            tvDeviceName = v.findViewById(R.id.tvBLEDeviceIMEI);
            clDevice = v.findViewById(R.id.clDevice);
        }
    }
}
