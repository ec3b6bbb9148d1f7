package com.app.ew002.services;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import app.util.HashUtil;
import app.util.HexUtil;
import app.util.Logger;

import com.bitaxon.app.ew002.wizard.freebuds.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends one firmware image to one earbud. The subclass owns the link (SPP or GATT) and the stored
 * session of its side; this class runs the session on a LooperThread.
 *
 * Packets, both ways: head 5A A5, command (1), payload length (2), payload, then the XOR of
 * command, length and payload. Numbers are big-endian.
 *   01 start   phone -> earbud: image length (4), image CRC-32 (4), magic code (the rest)
 *   81 start   earbud -> phone: result (1, 0 = accepted), session code (4), bytes it holds (4)
 *   02 block   phone -> earbud: offset (4), up to BLOCK_SIZE bytes of the image
 *   82 block   earbud -> phone: offset (4), CRC-32 of the block as it arrived (4)
 *   03 verify  phone -> earbud: image length (4), image CRC-32 (4)
 *   83 verify  earbud -> phone: result (1, 0 = image accepted)
 * Each packet goes out in chunks of getMtu() bytes. A session resumes at the offset the earbud
 * holds only when the stored session code and image hash match the earbud's code and this image.
 */
public abstract class BaseOtaService extends Service {
    private static final byte[] HEAD = {0x5A, (byte) 0xA5};
    private static final int CMD_START = 0x01;
    private static final int CMD_BLOCK = 0x02;
    private static final int CMD_VERIFY = 0x03;
    private static final int REPLY = 0x80;
    private static final int BLOCK_SIZE = 4096;
    private static final int DEFAULT_MTU = 512;
    // The smallest write payload of a GATT link, used until an MTU is known.
    private static final int MIN_CHUNK = 20;
    private static final int MAX_RETRY = 3;
    private static final long CONNECT_TIMEOUT = 20 * 1000;
    private static final long REPLY_TIMEOUT = 10 * 1000;
    private static final long RETRY_DELAY = 2000;
    // Reasons handed to retryAfter by this class.
    private static final int REASON_LINK_LOST = 1;
    private static final int REASON_TIME_OUT = 2;
    private static final int REASON_WRITE_FAILED = 3;

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_STARTING = 2;
    private static final int STATE_SENDING = 3;
    private static final int STATE_VERIFYING = 4;
    private static final int STATE_DONE = 5;

    protected volatile boolean cancelled = false;
    protected int mtu = 0;
    protected int retryCount = 0;
    protected boolean waitingAck = false;
    protected volatile byte[] pendingData;
    protected BluetoothDevice device;
    protected String side = "";
    protected boolean bleMode = false;
    protected String binPath;
    protected boolean useDefaultBin = true;
    protected byte[] magicCode = new byte[0];
    protected LocalBroadcastManager broadcaster;

    private LooperThread worker;
    private Handler handler;
    private volatile int state = STATE_IDLE;
    private int reconnects = 0;
    private int chunkSize = 0;
    private byte[] image;
    private int imageCrc;
    private byte[] imageSha;
    private int blockOffset = 0;
    private int blockLength = 0;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    private final Runnable sessionRunnable = new Runnable() {
        @Override
        public void run() {
            startSession();
        }
    };

    protected abstract void connect();

    protected abstract void disconnect();

    protected abstract boolean writeData(byte[] data);

    protected abstract int getMtu();

    protected abstract boolean isBleMode();

    protected abstract void onProgress(int value);

    protected abstract byte[] loadBinSha(Application app);

    protected abstract void saveBinSha(Application app, byte[] data);

    protected abstract byte[] loadRandomCode(Application app);

    protected abstract void saveRandomCode(Application app, byte[] data);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnect();
        if (worker != null) {
            worker.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * Begins a session, the first on a new worker thread, later ones on the same thread. The
     * subclass builds its fresh connector first.
     */
    protected void setupConnector() {
        if (worker == null) {
            worker = new LooperThread(getClass().getSimpleName());
            worker.setListener(new LooperThread.LooperPreparedListener() {
                @Override
                public void onPrepared() {
                    handler = new Handler(worker.getLooper());
                    startSession();
                }
            });
            worker.start();
        } else {
            handler.post(sessionRunnable);
        }
    }

    private void startSession() {
        if (cancelled) return;
        // A new start may come while an earlier session runs: what that one left queued (its
        // retry, its timeout, its link's last events) goes.
        handler.removeCallbacksAndMessages(null);
        if (image == null) {
            image = loadImage();
            if (image == null) {
                showMessage(R.string.load_file_failed);
                onOtaFailed(true);
                return;
            }
            showMessage(R.string.load_file_successfully);
            imageCrc = (int) HashUtil.crc32(image, 0, image.length);
            imageSha = HashUtil.sha256OfRange(image, 0, image.length);
        }
        received.reset();
        retryCount = 0;
        connect();
    }

    private byte[] loadImage() {
        InputStream in = null;
        try {
            in = useDefaultBin ? getAssets().open(binPath) : new FileInputStream(binPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BLOCK_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.size() > 0 ? out.toByteArray() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The subclass has asked for the link; it has this long to come up.
     */
    protected void startOta() {
        state = STATE_CONNECTING;
        showMessage(R.string.connecting_device);
        armTimeout(CONNECT_TIMEOUT);
    }

    /**
     * Link changes arrive from the connector's threads and are handled on the worker.
     */
    protected void onConnectionChanged(final boolean connected) {
        post(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    onLinkUp();
                } else {
                    onLinkDown();
                }
            }
        });
    }

    private void onLinkUp() {
        if (cancelled || state != STATE_CONNECTING) return;
        showMessage(R.string.connected);
        Application app = getApplication();
        if (loadRandomCode(app) != null && loadBinSha(app) != null) {
            showMessage(R.string.load_ota_config_successfully);
        } else {
            showMessage(R.string.load_ota_config_failed);
        }
        state = STATE_STARTING;
        byte[] payload = new byte[8 + magicCode.length];
        System.arraycopy(HexUtil.toBytes(image.length), 0, payload, 0, 4);
        System.arraycopy(HexUtil.toBytes(imageCrc), 0, payload, 4, 4);
        System.arraycopy(magicCode, 0, payload, 8, magicCode.length);
        sendPacket(CMD_START, payload);
    }

    private void onLinkDown() {
        if (cancelled || state == STATE_IDLE || state == STATE_DONE) return;
        showMessage(state == STATE_CONNECTING ? R.string.connect_failed : R.string.disconnected);
        retryAfter(REASON_LINK_LOST, RETRY_DELAY);
    }

    /**
     * Bytes from the earbud arrive from the connector's threads; whole packets are handled on the
     * worker.
     */
    protected void onDataReceived(final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                received.write(data, 0, data.length);
                readPackets();
            }
        });
    }

    private void readPackets() {
        byte[] buffer = received.toByteArray();
        int start = 0;
        while (buffer.length - start >= HEAD.length + 3) {
            if (!HashUtil.startsWith(HashUtil.copyRange(buffer, start, HEAD.length), HEAD)) {
                start++;
                continue;
            }
            int length = ((buffer[start + 3] & 0xFF) << 8) | (buffer[start + 4] & 0xFF);
            int size = HEAD.length + 3 + length + 1;
            if (buffer.length - start < size) {
                break;
            }
            byte[] body = HashUtil.copyRange(buffer, start + HEAD.length, 3 + length);
            if (HashUtil.xorChecksum(body, body.length) != buffer[start + size - 1]) {
                start++;
                continue;
            }
            start += size;
            onPacket(body[0] & 0xFF, HashUtil.copyRange(body, 3, length));
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    private void onPacket(int command, byte[] payload) {
        if (cancelled || state == STATE_DONE) return;
        waitingAck = false;
        cancelTimeout();
        if (command == (REPLY | CMD_START) && state == STATE_STARTING && payload.length >= 9) {
            onStartReply(payload);
        } else if (command == (REPLY | CMD_BLOCK) && state == STATE_SENDING && payload.length >= 8) {
            onBlockReply(readInt(payload, 0), readInt(payload, 4));
        } else if (command == (REPLY | CMD_VERIFY) && state == STATE_VERIFYING && payload.length >= 1) {
            if (payload[0] == 0) {
                onOtaOver();
            } else {
                onOtaFailed(true);
            }
        } else {
            showAppLog(side, "unexpected packet " + command + " in state " + state);
            armTimeout(REPLY_TIMEOUT);
        }
    }

    private void onStartReply(byte[] payload) {
        if (payload[0] != 0) {
            showMessage(R.string.ota_config_failed);
            onOtaFailed(false);
            return;
        }
        Application app = getApplication();
        byte[] sessionCode = HashUtil.copyRange(payload, 1, 4);
        int held = readInt(payload, 5);
        byte[] storedCode = loadRandomCode(app);
        int offset = 0;
        if (HashUtil.arraysEqual(storedCode, sessionCode) && HashUtil.arraysEqual(loadBinSha(app), imageSha)
                && held >= 0 && held <= image.length) {
            offset = held;
        } else if (storedCode != null) {
            showMessage(R.string.old_ota_profile);
        }
        saveRandomCode(app, sessionCode);
        saveBinSha(app, imageSha);
        showMessage(R.string.ota_ing);
        onProgress((int) ((long) offset * 100 / image.length));
        sendBlockAt(offset);
    }

    private void onBlockReply(int offset, int crc) {
        if (offset != blockOffset) {
            armTimeout(REPLY_TIMEOUT);
            return;
        }
        if (crc == (int) HashUtil.crc32(image, blockOffset, blockLength)) {
            retryCount = 0;
            onBlockDone(blockOffset / BLOCK_SIZE, (blockOffset + blockLength) / BLOCK_SIZE);
        } else if (retryCount < MAX_RETRY) {
            retryCount++;
            showAppLog(side, "block " + offset + " arrived damaged, sending it again");
            sendBlockAt(blockOffset);
        } else {
            onOtaFailed(false);
        }
    }

    /**
     * A block was stored whole: progress is reported and the next block, or the verification,
     * goes out.
     */
    protected void onBlockDone(int block, int nextBlock) {
        reconnects = 0;
        int done = Math.min(nextBlock * BLOCK_SIZE, image.length);
        onProgress((int) ((long) done * 100 / image.length));
        if (done < image.length) {
            sendBlockAt(done);
        } else {
            state = STATE_VERIFYING;
            byte[] payload = new byte[8];
            System.arraycopy(HexUtil.toBytes(image.length), 0, payload, 0, 4);
            System.arraycopy(HexUtil.toBytes(imageCrc), 0, payload, 4, 4);
            sendPacket(CMD_VERIFY, payload);
        }
    }

    private void sendBlockAt(int offset) {
        state = STATE_SENDING;
        blockOffset = offset;
        blockLength = Math.min(BLOCK_SIZE, image.length - offset);
        byte[] payload = new byte[4 + blockLength];
        System.arraycopy(HexUtil.toBytes(offset), 0, payload, 0, 4);
        System.arraycopy(image, offset, payload, 4, blockLength);
        sendPacket(CMD_BLOCK, payload);
    }

    private void sendPacket(int command, byte[] payload) {
        byte[] body = new byte[3 + payload.length];
        body[0] = (byte) command;
        body[1] = (byte) (payload.length >> 8);
        body[2] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 3, payload.length);
        byte[] packet = new byte[HEAD.length + body.length + 1];
        System.arraycopy(HEAD, 0, packet, 0, HEAD.length);
        System.arraycopy(body, 0, packet, HEAD.length, body.length);
        packet[packet.length - 1] = HashUtil.xorChecksum(body, body.length);
        sendBlock(packet);
    }

    /**
     * Writes data chunk by chunk. A classic write counts its chunk at once, so this goes on to the
     * next one; a GATT write counts it on its confirmation, which sends the next.
     */
    protected synchronized void sendBlock(byte[] data) {
        pendingData = data;
        while (!cancelled && pendingData != null) {
            byte[] rest = pendingData;
            int limit = getMtu() > 0 ? getMtu() : MIN_CHUNK;
            chunkSize = Math.min(limit, rest.length);
            if (!writeData(HashUtil.copyRange(rest, 0, chunkSize))) {
                onWriteFailed();
                return;
            }
            if (isBleMode()) {
                return;
            }
        }
    }

    /**
     * The last chunk written left the phone. After a packet's last chunk its reply is awaited.
     */
    protected synchronized void onChunkWritten() {
        byte[] rest = pendingData;
        if (rest == null) return;
        if (rest.length > chunkSize) {
            pendingData = HashUtil.copyRange(rest, chunkSize, rest.length - chunkSize);
        } else {
            pendingData = null;
            waitingAck = true;
            armTimeout(REPLY_TIMEOUT);
        }
    }

    /**
     * A GATT write may be refused while the previous one is in flight, so it is tried again a few
     * times; a failed classic write has already dropped the link.
     */
    private void onWriteFailed() {
        if (isBleMode() && retryCount < MAX_RETRY) {
            post(new Runnable() {
                @Override
                public void run() {
                    sendBlock(pendingData);
                }
            });
        } else {
            retryAfter(REASON_WRITE_FAILED, RETRY_DELAY);
        }
    }

    /**
     * Drops the link and, unless the reconnects are spent, starts a new session after delay; the
     * earbud's offset decides where it resumes. While a retry is pending, further ones are dropped.
     */
    protected void retryAfter(int reason, long delay) {
        if (cancelled || state == STATE_IDLE || state == STATE_DONE) return;
        showAppLog(side, "retry, reason " + reason);
        cancelTimeout();
        state = STATE_IDLE;
        disconnect();
        if (reconnects >= MAX_RETRY) {
            onOtaFailed(false);
            return;
        }
        reconnects++;
        showMessage(R.string.connect_reconnect_try);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    setupConnector();
                }
            }
        }, delay);
    }

    /**
     * An awaited reply, or the link, did not come in time.
     */
    protected void onTimeout() {
        if (cancelled || state == STATE_IDLE || state == STATE_DONE) return;
        if (state == STATE_CONNECTING) {
            showMessage(R.string.connect_failed);
        } else if (state == STATE_STARTING) {
            showMessage(R.string.ota_config_time_out);
        } else {
            showMessage(R.string.ota_time_out);
        }
        retryAfter(REASON_TIME_OUT, RETRY_DELAY);
    }

    /**
     * The image was accepted: the stored session is done with.
     */
    protected void onOtaOver() {
        finishSession(true);
    }

    /**
     * The session ended without an upgrade. readFailed: the image could not be read or the earbud
     * rejected it, so the stored session is dropped too.
     */
    protected void onOtaFailed(boolean readFailed) {
        finishSession(readFailed);
    }

    private void finishSession(boolean forgetSession) {
        state = STATE_DONE;
        cancelTimeout();
        if (forgetSession) {
            saveRandomCode(getApplication(), null);
            saveBinSha(getApplication(), null);
        }
        disconnect();
    }

    protected int getDefaultMtu() {
        return DEFAULT_MTU;
    }

    protected void showMessage(int resId) {
        showAppLog(side, getString(resId));
    }

    protected void showAppLog(String tag, String message) {
        Logger.logWithTag(tag, message);
    }

    private void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private void armTimeout(long delay) {
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, delay);
        }
    }

    private void cancelTimeout() {
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
