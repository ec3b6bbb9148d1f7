/*
 * Holds the adapter looked up through BtHelper, a connected flag and one optional
 * ConnectionCallback for subclasses; the package-private notify methods set the flag before
 * calling the callback, and every forward is skipped while no callback is set.
 */
package bt.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import bt.BtHelper;
import bt.callback.ConnectionCallback;

public abstract class BaseDevice {
	/**
	 * Simple name of the runtime subclass, not of BaseDevice.
	 */
	private final String name = this.getClass().getSimpleName();
	private boolean connected = false;
	private ConnectionCallback callback;

	private final BluetoothAdapter adapter;
	BaseDevice(Context context) {
		adapter = BtHelper.getBluetoothAdapter(context);
	}

	public BluetoothAdapter getAdapter() {
		return adapter;
	}

    void dispatchData(BluetoothDevice device, int command, byte[] args) {
    	if (callback != null) {
		    callback.onCommandReceived(device, command, args);
	    }
    }
	public void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}

	boolean isConnected() {
		return connected;
	}

	void notifyDisconnected() {
		connected = false;
		if (callback != null) {
			callback.onDisconnected();
		}
	}

	void notifyConnected() {
		connected = true;
		if (callback != null) {
			callback.onConnected();
		}
	}
}
