package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

/**
 * Stand-in for one earbud, a device that is not rebuilt here; for tests and tries. It advertises
 * the record that the app's scan reads, built from its own state; it answers as the SPP peer at its
 * address (through ShadowSppDevice); and it speaks the earbud's side of the upgrade protocol that
 * BaseOtaService describes, computing every answer from what it has received. It can refuse links,
 * close a link or leave a block unanswered, damage a block on the way in, or store blocks wrongly,
 * so that the failure paths run.
 */
public class StandInEarbud {
    private static final Map<String, StandInEarbud> BY_ADDRESS = new ConcurrentHashMap<>();
    private static final byte[] HEAD = {0x5A, (byte) 0xA5};
    // Thrown out of a packet's handling to end the link without an answer.
    private static final IOException DROP = new IOException("link dropped by the earbud");

    private final boolean left;
    private final String address;
    // The product's magic code, which the app holds as a hidden value: known here as empty.
    private final byte[] magicCode = new byte[0];
    public volatile int battery = 80;
    public volatile int type = 30;
    public volatile int version = 2100;

    private int refusals = 0;
    private int blocksBeforeDrop = -1;
    private boolean keepLink = false;
    private boolean damageNextBlock = false;
    private boolean flashFault = false;
    private int links = 0;
    private final List<BluetoothSocket> sockets = new ArrayList<>();

    private byte[] sessionCode;
    private int expectedLength;
    private int expectedCrc;
    private byte[] flash = new byte[0];
    private byte[] installed;

    /**
     * An earbud of one side at a classic address such as "12:34:56:78:9A:01". It replaces any
     * earbud at that address.
     */
    public StandInEarbud(boolean left, String address) {
        this.left = left;
        this.address = address.toUpperCase();
        BY_ADDRESS.put(this.address, this);
    }

    static StandInEarbud at(String address) {
        return BY_ADDRESS.get(address.toUpperCase());
    }

    /** Forgets every earbud. */
    public static void clear() {
        BY_ADDRESS.clear();
    }

    // ----------------------------------------------------------------------------- advertising

    /**
     * What the earbud advertises over LE: flags, then manufacturer data with the marker 67685354
     * at bytes 6..9, status (0x20 on the right earbud, which is not discoverable), mode (the
     * product type), battery, version (major, minor), and the classic address at bytes 17..22,
     * least significant byte first.
     */
    public synchronized byte[] advertisedRecord() {
        byte[] record = new byte[30];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 26;
        record[4] = (byte) 0xFF;
        record[6] = 0x67;
        record[7] = 0x68;
        record[8] = 0x53;
        record[9] = 0x54;
        record[10] = (byte) (left ? 0x00 : 0x20);
        record[11] = (byte) (type & 0x7F);
        record[12] = (byte) battery;
        record[13] = (byte) (version / 1000);
        record[14] = (byte) (version % 1000);
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            record[17 + i] = (byte) Integer.parseInt(parts[5 - i], 16);
        }
        return record;
    }

    /**
     * The advertisement as the host's LE scanner reports it, from an LE address of its own.
     */
    public ScanResult advertisement(int rssi) {
        String leAddress = "C0" + address.substring(2);
        BluetoothDevice leDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(leAddress);
        return new ScanResult(leDevice, ScanRecord.parseFromBytes(advertisedRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /**
     * The earbud's classic side under the given name, as discovery or a profile proxy reports it.
     */
    public BluetoothDevice classicDevice(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return device;
    }

    /** The name it has in upgrade mode. */
    public BluetoothDevice otaDevice() {
        return classicDevice(left ? "EWL_OTA_SPP" : "EWR_OTA_SPP");
    }

    // ----------------------------------------------------------------------------- controls

    /** The next count links fail to connect. */
    public synchronized void refuseLinks(int count) {
        refusals = count;
    }

    /**
     * The earbud closes the link, unanswered, when the block after the next count blocks arrives.
     */
    public synchronized void dropLinkAfterBlocks(int count) {
        blocksBeforeDrop = count;
        keepLink = false;
    }

    /** The block after the next count blocks goes unanswered, and the link stays up. */
    public synchronized void ignoreBlockAfter(int count) {
        blocksBeforeDrop = count;
        keepLink = true;
    }

    /** The next block arrives with a damaged byte. */
    public synchronized void damageNextBlock() {
        damageNextBlock = true;
    }

    /** Blocks are stored with a wrong byte after their arrival was checked. */
    public synchronized void setFlashFault(boolean fault) {
        flashFault = fault;
    }

    public synchronized int linkCount() {
        return links;
    }

    /** Links that the phone has connected and not closed. */
    public synchronized int openLinks() {
        int open = 0;
        for (BluetoothSocket socket : sockets) {
            if (socket.isConnected()) {
                open++;
            }
        }
        return open;
    }

    /** The image that the last accepted upgrade installed, or null. */
    public synchronized byte[] installedImage() {
        return installed;
    }

    // ----------------------------------------------------------------------------- SPP

    synchronized void accept(BluetoothSocket socket) throws IOException {
        if (refusals > 0) {
            refusals--;
            refuse(socket, "the earbud refused the link");
            return;
        }
        links++;
        sockets.add(socket);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        // A radio link sends each write at once; the host's pipe would hold it until a flush.
        final PipedInputStream in = new PipedInputStream(64 * 1024);
        shadow.setOutputStream(new PipedOutputStream(in) {
            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                super.write(data, offset, length);
                flush();
            }
        });
        final OutputStream out = shadow.getInputStreamFeeder();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(in, out);
            }
        }, "earbud " + address);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The host's socket fails its connect with the given reason only once it is closed.
     */
    static void refuse(BluetoothSocket socket, String reason) throws IOException {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        shadow.setConnectException(new IOException(reason));
        socket.close();
    }

    /**
     * Reads packets until the link ends. When the earbud ends it, it closes its side: the phone's
     * next read finds the end of the stream.
     */
    private void serve(InputStream in, OutputStream out) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = in.read(buffer)) > 0) {
                received.write(buffer, 0, read);
                byte[] data = received.toByteArray();
                int start = 0;
                while (data.length - start >= 5) {
                    if (data[start] != HEAD[0] || data[start + 1] != HEAD[1]) {
                        start++;
                        continue;
                    }
                    int length = ((data[start + 3] & 0xFF) << 8) | (data[start + 4] & 0xFF);
                    if (data.length - start < 6 + length) {
                        break;
                    }
                    byte[] body = Arrays.copyOfRange(data, start + 2, start + 5 + length);
                    boolean intact = xor(body) == data[start + 5 + length];
                    start += 6 + length;
                    if (intact) {
                        out.write(answer(body[0] & 0xFF, Arrays.copyOfRange(body, 3, body.length)));
                        out.flush();
                    }
                }
                received.reset();
                received.write(data, start, data.length - start);
            }
        } catch (IOException e) {
            // The link is gone, or the earbud dropped it.
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private synchronized byte[] answer(int command, byte[] payload) throws IOException {
        switch (command) {
            case 0x01: {
                int length = readInt(payload, 0);
                int crc = readInt(payload, 4);
                if (!Arrays.equals(Arrays.copyOfRange(payload, 8, payload.length), magicCode)) {
                    return packet(0x81, new byte[9]);
                }
                if (sessionCode == null || length != expectedLength || crc != expectedCrc) {
                    sessionCode = new byte[4];
                    new SecureRandom().nextBytes(sessionCode);
                    expectedLength = length;
                    expectedCrc = crc;
                    flash = new byte[0];
                }
                byte[] reply = new byte[9];
                System.arraycopy(sessionCode, 0, reply, 1, 4);
                writeInt(reply, 5, flash.length);
                return packet(0x81, reply);
            }
            case 0x02: {
                int offset = readInt(payload, 0);
                byte[] block = Arrays.copyOfRange(payload, 4, payload.length);
                if (blocksBeforeDrop == 0) {
                    blocksBeforeDrop = -1;
                    if (keepLink) {
                        return new byte[0];
                    }
                    throw DROP;
                }
                if (blocksBeforeDrop > 0) {
                    blocksBeforeDrop--;
                }
                if (damageNextBlock) {
                    damageNextBlock = false;
                    block[0] ^= 0xFF;
                }
                byte[] reply = new byte[8];
                writeInt(reply, 0, offset);
                if (sessionCode != null && offset <= flash.length) {
                    writeInt(reply, 4, crc(block));
                    if (flashFault) {
                        block[0] ^= 0x01;
                    }
                    byte[] kept = Arrays.copyOf(flash, offset + block.length);
                    System.arraycopy(block, 0, kept, offset, block.length);
                    flash = kept;
                }
                return packet(0x82, reply);
            }
            case 0x03: {
                boolean accepted = sessionCode != null && flash.length == expectedLength
                        && crc(flash) == expectedCrc && readInt(payload, 4) == expectedCrc;
                if (accepted) {
                    installed = flash;
                }
                sessionCode = null;
                flash = new byte[0];
                return packet(0x83, new byte[]{(byte) (accepted ? 0 : 1)});
            }
            default:
                throw new IOException("unknown command " + command);
        }
    }

    private static byte[] packet(int command, byte[] payload) {
        byte[] body = new byte[3 + payload.length];
        body[0] = (byte) command;
        body[1] = (byte) (payload.length >> 8);
        body[2] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 3, payload.length);
        byte[] packet = new byte[body.length + 3];
        packet[0] = HEAD[0];
        packet[1] = HEAD[1];
        System.arraycopy(body, 0, packet, 2, body.length);
        packet[packet.length - 1] = xor(body);
        return packet;
    }

    private static byte xor(byte[] data) {
        byte x = 0;
        for (byte b : data) {
            x ^= b;
        }
        return x;
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
