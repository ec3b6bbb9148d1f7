package bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.util.Logger;
import bt.callback.ExtendedListener;

import java.util.UUID;

/**
 * Owns one GATT link. The listener hears the link as onConnectionChanged, service discovery as
 * onServicesDiscovered, the MTU as onMtuChanged (the payload a write may carry), each write's
 * confirmation as onWritten, notifications being enabled as onCharacteristicNotifyEnabled, and
 * each notification's value as onDataReceived. Callbacks arrive on binder threads.
 */
public class LeConnector {
    // Client characteristic configuration descriptor, which turns notifications on.
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // ATT header bytes that a write's payload leaves out of the MTU.
    private static final int ATT_HEADER = 3;

    private String side = "";
    private ExtendedListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connected = false;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean isConnected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            Logger.logWithTag("LeConnector", side + " connection status = " + status + " state = " + newState);
            if (isConnected != connected) {
                connected = isConnected;
                if (listener != null) {
                    listener.onConnectionChanged(isConnected);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (listener != null) {
                listener.onServicesDiscovered(status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (listener != null) {
                listener.onMtuChanged(status, mtu - ATT_HEADER);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (listener != null) {
                listener.onWritten(status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (listener != null) {
                listener.onCharacteristicNotifyEnabled(status);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (listener != null) {
                listener.onDataReceived(characteristic.getValue());
            }
        }
    };

    public void setSide(String side) {
        this.side = side;
    }

    public void setListener(ExtendedListener listener) {
        this.listener = listener;
    }

    /**
     * True means only that the request went out; the outcome arrives through onConnectionChanged.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return gatt != null;
    }

    /**
     * Closes the link; a link that was up is reported as lost.
     */
    public void disconnect() {
        BluetoothGatt current = gatt;
        gatt = null;
        writeCharacteristic = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
        if (connected) {
            connected = false;
            if (listener != null) {
                listener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Drops the phone's cached copy of the device's services, so the next discovery reads them
     * afresh. The call is hidden in the framework.
     */
    public boolean refresh() {
        if (gatt == null) {
            return false;
        }
        try {
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean discoverServices() {
        return gatt != null && gatt.discoverServices();
    }

    public boolean requestMtu(int mtu) {
        return gatt != null && gatt.requestMtu(mtu);
    }

    /**
     * True when the device offers the service with its write characteristic.
     */
    public boolean checkService(UUID serviceUuid, UUID writeUuid) {
        return findCharacteristic(serviceUuid, writeUuid) != null;
    }

    /**
     * Turns on notifications of the notify characteristic and keeps the write characteristic for
     * write(). The confirmation arrives through onCharacteristicNotifyEnabled.
     */
    @SuppressWarnings("deprecation")
    public boolean enableCharacteristicNotification(UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        BluetoothGattCharacteristic notify = findCharacteristic(serviceUuid, notifyUuid);
        writeCharacteristic = findCharacteristic(serviceUuid, writeUuid);
        if (notify == null || writeCharacteristic == null || !gatt.setCharacteristicNotification(notify, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * Writes one chunk; its confirmation arrives through onWritten.
     */
    @SuppressWarnings("deprecation")
    public boolean write(byte[] data) {
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (gatt == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        if (gatt == null || serviceUuid == null || characteristicUuid == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }
}
