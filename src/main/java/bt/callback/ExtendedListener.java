package bt.callback;

/**
 * BtConnection itself only ever calls the two inherited methods.
 */
public interface ExtendedListener extends DataListener{
    void onStatusChanged(int status);
    void onValueChanged(int status, int mtu);
    void onModeChanged(int status);
    void onLevelChanged(int status);
}
