package app.util;

import java.util.UUID;

public class BleUuids {
    public static final UUID serviceUuid = fromString("");
    public static final UUID writeUuid = fromString("");
    public static final UUID notifyUuid = fromString("");
    public static final byte[] emptyBytes = new byte[0];

    /**
     * A blank value stands for no UUID, so the class loads and a lookup finds nothing.
     */
    private static UUID fromString(String value) {
        return value.isEmpty() ? null : UUID.fromString(value);
    }
}
