/*
 * Receives raw incoming bytes and each change of the link between up and down.
 */
package bt.callback;

public interface DataListener {
    void onDataReceived(byte[] data);
    void onConnectionChanged(boolean connected);
}
