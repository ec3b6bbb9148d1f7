/*
 * Adds status results for service discovery, MTU changes, writes and enabling characteristic
 * notifications.
 */
package bt.callback;

public interface ExtendedListener extends DataListener{
    void onServicesDiscovered(int status);
    void onMtuChanged(int status, int mtu);
    void onWritten(int status);
    void onCharacteristicNotifyEnabled(int status);
}
