/*
 * Receives a command number with its argument bytes from a device, plus link up and down events.
 */
package bt.callback;

import android.bluetooth.BluetoothDevice;

public interface ConnectionCallback {
    void onCommandReceived(BluetoothDevice device, int command, byte[] args);

    void onConnected();

    void onDisconnected();
}
