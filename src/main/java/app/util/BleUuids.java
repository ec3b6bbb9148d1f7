package app.util;

import java.util.UUID;

public class BleUuids {
    public static final UUID serviceUuid = UUID.fromString("");
    public static final UUID writeUuid = UUID.fromString("");
    public static final UUID notifyUuid = UUID.fromString("");
    public static final byte[] emptyBytes = new byte[0];
}
