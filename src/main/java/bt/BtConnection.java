/*
 * Opens an RFCOMM link to a remote device on the serial port profile UUID and passes every chunk
 * of bytes it reads to registered DataListeners. connect() marks the link CONNECTING and starts a
 * thread that creates and connects the socket; on success that thread builds a ConnectedThread
 * from the socket streams, reports the link up and starts a second thread that loops on reads.
 * write() goes through that same ConnectedThread. A failure to connect, read or write closes the
 * socket and returns the state to NONE through resetConnection, and lock guards the state, the
 * listener list and each notification.
 */
package bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.util.HashUtil;
import app.util.Logger;
import bt.callback.DataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BtConnection {
    private BluetoothSocket socket;
    // SPP 串口服务UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Guarded by lock; listeners are called while the lock is held, so a slow listener holds up
     * the reader thread and any other call that needs the lock.
     */
    private List<DataListener> listeners;
    private static final int STATE_NONE       = 0x0000;
    private static final int STATE_CONNECTING = 0x0001;
    private static final int STATE_CONNECTED  = 0x0002;
    /**
     * Moves NONE -> CONNECTING (connect) -> CONNECTED, then back to NONE on close or any
     * I/O failure.
     */
    private int state = STATE_NONE;
    private final Object lock = new Object();
    /**
     * Null before connecting and after any reset; write() returns false while it is null.
     */
    private ConnectedThread connectedThread;


    public BtConnection() {
        listeners = new ArrayList<DataListener>();
    }

    /**
     * Notifies only on a real transition, so when both a failed write and the failing reader call
     * resetConnection, listeners hear one disconnect. On the way down the fields are cleared
     * before listeners run, so a listener that calls write() gets false.
     */
    private void setConnectionState(boolean connected) {

        synchronized (lock) {
            if (connected) {
                if (state != STATE_CONNECTED) {
                    for (DataListener l : listeners) {
                        l.onConnectionChanged(true);
                    }
                    state = STATE_CONNECTED;
                }
            } else {
                if (state != STATE_NONE) {
                    socket = null;
                    connectedThread = null;
                    state = STATE_NONE;
                    for (DataListener l : listeners) {
                        l.onConnectionChanged(false);
                    }
                }
            }
        }
    }
    private void dispatchData(byte[] data) {
        synchronized (lock) {
            for (DataListener l : listeners) {
                l.onDataReceived(data);
            }
        }
    }

    /**
     * A close that throws is only logged; the state is reset either way, so a broken socket still
     * ends in NONE.
     */
    private void resetConnection() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setConnectionState(false);
    }

    /**
     * 取消正在进行的连接
     */
    public void disconnect() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
            setConnectionState(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeat registration of an equal listener is ignored, so each listener hears each event once.
     */
    public void addListener(DataListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 开始连接
     */
    public boolean connect(BluetoothDevice device) {
        // True means only that a connect thread started. The outcome arrives through
        // onConnectionStateChanged. The state is taken here, so a second call made before the
        // thread runs starts no second thread.
        synchronized (lock) {
            int currentState = this.state;
            if (currentState == STATE_CONNECTING || currentState == STATE_CONNECTED) {
                return false;
            }
            state = STATE_CONNECTING;
        }
        Thread thread = new Thread(new ConnectThread(device));
        thread.start();
        return true;
    }


    /**
     * 启动ConnectedThread线程开始管理一个蓝牙连接
     *
     */
    private class ConnectThread implements Runnable{

        private  final BluetoothDevice device;

        ConnectThread (BluetoothDevice device) {
            this.device = device;
        }
        @Override
        public void run() {
            try {
                socket = this.device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                // Set before the up notification so a listener reacting to
                // onConnectionChanged(true) can already write.
                connectedThread = new ConnectedThread(socket.getInputStream(), socket.getOutputStream());
                setConnectionState(true);
                Thread thread = new Thread(connectedThread);
                thread.start();
            } catch (IOException e) {
                e.printStackTrace();
                // Because the state is CONNECTING here, this reset notifies listeners of a
                // disconnect even though no connect was ever reported.
                resetConnection();
            }
        }
    }

    /**
     * 发送数据
     */
    public boolean write(byte[] data) {
        // Read once into a local, so a reset that nulls the field between the check and the call
        // cannot cause a NullPointerException.
        ConnectedThread thread = this.connectedThread;
        if (thread == null) {
            return false;
        }
        return thread.write(data);
    }

    /**
     * 连接上后的线程
     * 用于接收和发送数据
     */
    private class ConnectedThread implements Runnable {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(InputStream in, OutputStream out) {
            mmInStream = in;
            mmOutStream = out;
        }

        boolean write(byte[] data) {
            try {
                mmOutStream.write(data);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write ends the whole link, not just this send.
                resetConnection();
            }
            return false;
        }

        @Override
        public void run() {
            try {
                int read = 0;
                byte[] buffer = new byte[1024 * 1024];
                Logger.logErrorWithTag("dev", "connected thread run");
                do {
                    // read(byte[]) blocks until at least one byte arrives or the stream ends, so
                    // the loop does not spin; the one buffer is reused each pass and only its
                    // first read bytes are passed on.
                    read = mmInStream.read(buffer);
                    // -1: the remote device closed the stream, which ends the link as a read error
                    // does.
                    if (read < 0) {
                        throw new IOException("stream closed by the remote device");
                    }
                    dispatchData(HashUtil.copyRange(buffer, 0, read));
                } while (true);
            } catch (IOException e) {
                e.printStackTrace();
                resetConnection();
            } finally {
                try {
                    if (mmInStream != null) {
                        mmInStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
