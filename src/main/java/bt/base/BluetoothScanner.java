/*
 * Runs classic Bluetooth discovery and turns the adapter's broadcasts into callback events through
 * the BaseDevice notify and dispatch calls. startScan stores the callback, registers the receiver
 * if it is not registered yet, and starts discovery. stopScan clears the callback before
 * cancelling. release also unregisters the receiver, which otherwise stays registered between
 * scans.
 */
package bt.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bt.callback.ConnectionCallback;

/**
 * Classic discovery. The callback hears the start as onConnected, each found device as
 * onCommandReceived(device, rssi, null) and the end as onDisconnected.
 */
public class BluetoothScanner extends BaseDevice {
	private final Context context;
	/**
	 * Guards against registering the receiver twice and against unregistering one that is not
	 * registered.
	 */
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				notifyConnected();
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A found-device broadcast without an RSSI extra yields Short.MIN_VALUE here.
				int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				if (device != null) {
					dispatchData(device, rssi, null);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				notifyDisconnected();
			}
		}
	};

	public BluetoothScanner(Context context) {
		super(context);
		// The application context registers and unregisters the receiver, so the registration is
		// not tied to the lifetime of the caller's context.
		this.context = context.getApplicationContext();
	}

	public void startScan(ConnectionCallback callback) {
		setCallback(callback);
		if (!registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			registered = true;
		}
		getAdapter().startDiscovery();
	}

	/**
	 * The caller reports the stop itself, so the end of this discovery is not passed on.
	 */
	public void stopScan() {
		setCallback(null);
		if (getAdapter().isDiscovering()) {
			getAdapter().cancelDiscovery();
		}
	}

	public void release() {
		stopScan();
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
}
