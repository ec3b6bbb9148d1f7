package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Host part, for tests and tries: Robolectric shadows the secure RFCOMM socket but not the
 * insecure one that the app opens. This hands out a socket of the same kind and lets the stand-in
 * earbud at the device's address serve it; with none there the connect fails.
 */
@Implements(BluetoothDevice.class)
public class ShadowSppDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // A socket of its own: the shadow of the secure call hands every caller the same one.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInEarbud earbud = StandInEarbud.at(realDevice.getAddress());
        if (earbud == null) {
            StandInEarbud.refuse(socket, "no SPP service at " + realDevice.getAddress());
        } else {
            earbud.accept(socket);
        }
        return socket;
    }
}
