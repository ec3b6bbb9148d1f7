package bt.callback;

/**
 * BtConnection itself only ever calls the two inherited methods.
 */
public interface ExtendedListener extends DataListener{
    void onBatteryLevel(int bat);
    void onBatteryLevels(int bat2, int bat3);
    void onAction(int action);
    void onShape(int shape);
}
