/*
 * Wraps one serial-port link (BtConnection) to a headset and passes its events to a single
 * ConnectionCallback. connect() builds the client on first use and registers sppListener. When the
 * link comes up, that listener sets the connected flag, sends a checksummed connect packet through
 * sendData and then forwards the new state. isHeadsetBluetoothConnected() finds which audio
 * profile is connected and asks the adapter for a profile proxy; from the proxy's callback it
 * calls connect() on a device whose name matches. connect() sets the isConnecting and connected
 * flags, and the listener callbacks set or clear them.
 */
package app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import bt.BtConnection;
import bt.callback.DataListener;

import com.app.ew002.application.Ew002Application;

import java.util.List;

/**
 * 蓝牙连接工具类
 * Bluetooth toolkit class
 */
public class BluetoothDeviceManager {
    /**
     * Spp客户端 --spp client
     */
    private BtConnection sppClient;

    /**
     * 蓝牙适配器 --Bluetooth adapter
     */
    private BluetoothAdapter adapter;

    /**
     * 正在连接标记 --Is connecting flag
     */
    private boolean isConnecting = false;

    /**
     * 是否连接成功标记 --Is connected success flag
     */
    private boolean connected = false;

    /**
     * 连接设备回调 -- ConnectionCallback
     */
    private ConnectionCallback listener;

    /**
     * 当前连接的设备 -- current connected device
     */
    private BluetoothDevice device;

    /**
     * 添加监听
     * add bluetooth-client listener
     */
    private void initListener() {
        // Builds the client only once, so repeated calls never register the listener a second
        // time.
        if (sppClient == null) {
            sppClient = new BtConnection();
            sppClient.addListener(sppListener);
        }
    }

    /***
     * 断开连接
     * disconnect
     */
    public void disconnect() {
        // Does nothing when no client exists; the flags are not touched here and change only when
        // the listener reports the new state.
        if (sppClient != null) {
            sppClient.disconnect();
        }
    }

    /**
     * 添加监听
     * add bluetooth-client listener
     */
    private final DataListener sppListener = new DataListener() {
        @Override
        public void onConnectionChanged(boolean isConnected) {
            Logger.info("DeviceManagementUtil onConnectionStateChanged connected = " + isConnected);
            // The connect packet goes out before the callback is told of the connection.
            if (isConnected) {
                connected = true;
                sendConnectPacket(true, true);
            }
            if (null != listener) {
                listener.onConnectionStateChanged(isConnected);
            }
            // Cleared for both outcomes, which ends the attempt that connect() flagged; connected
            // is not cleared on a disconnect here, only by connect() or resetConnected().
            isConnecting = false;
        }

        @Override
        public void onDataReceived(byte[] data) {
            Logger.info("DeviceManagementUtil onReceive data = " + HexUtil.toHexColon(data));
            // Received bytes are passed on unchanged; with no callback set, they are dropped.
            if (null != listener) {
                listener.onReceive(data);
            }
        }

    };

    /**
     * 连接设备 -- Connect device
     *
     * @param bluetoothDevice 连接设备 -- device
     */
    public void connect(BluetoothDevice bluetoothDevice) {
        if (sppClient == null) {
            initListener();
        }
        // Both flags are reset first, so the early return below leaves them false.
        connected = false;
        isConnecting = false;
        // A null device stops here with nothing started and no device recorded.
        if (sppClient == null || bluetoothDevice == null) {
            return;
        }
        Logger.info("DeviceManagementUtil connect device name = " + bluetoothDevice.getName() + " ,  Address = " + bluetoothDevice.getAddress());
        this.device = bluetoothDevice;
        // Set before the client call so that a connection callback arriving afterwards can clear
        // it.
        isConnecting = true;
        sppClient.connect(bluetoothDevice);
    }

    /**
     * 设置连接回调 -- set ConnectionCallback
     *
     * @param callback 连接回调 -- ConnectionCallback
     */
    public void setListener(ConnectionCallback callback) {
        listener = callback;
    }

    /**
     * 发送连接数据包 -- send connect packet
     *
     * @param isHigh 未使用 -- unused
     * @param isLow  未使用 -- unused
     */
    public void sendConnectPacket(boolean isHigh, boolean isLow) {
        // The frame is 10 content bytes plus a 2-byte checksum, 12 bytes in all; neither boolean
        // argument is read.
        byte[] bytes = new byte[12];
        byte[] content = new byte[10];
        System.arraycopy(BleUuids.emptyBytes, 0, content, 0, 6);
        System.arraycopy(BleUuids.emptyBytes, 0, content, 6, 2);
        System.arraycopy(BleUuids.emptyBytes, 0, content, 8, 2);
        //checksum
        int checksum = ChecksumUtil.calculate(content, content.length);
        //拼接结果校验和
        System.arraycopy(content, 0, bytes, 0, content.length);
        // The checksum is stored big-endian after the content: for 0x1A2B, byte 10 gets 0x1A and
        // byte 11 gets 0x2B, and the casts drop any bits above 15.
        int position = content.length;
        bytes[position++] = (byte) (checksum >> 8);
        bytes[position] = (byte) (checksum & 0XFF);
        // Whether the write succeeded is not checked.
        sendData(bytes);
    }

    /**
     * 发送数据
     * send data
     *
     * @param data 数据 -- data
     * @return boolean 是否成功 -- success
     */
    public boolean sendData(byte[] data) {
        // onSend and the log run only after the client reports a successful write, so the callback
        // sees only frames the client accepted.
        if (sppClient != null && sppClient.write(data)) {
            if (null != listener) {
                listener.onSend(data);
            }
            Logger.info("DeviceManagementUtil sendSppData data = " + HexUtil.toHexColon(data));
            return true;
        }
        // Returned when there is no client or when the write fails.
        return false;
    }

    /**
     * 发送连接状态数据
     * send connect status packet
     *
     * @param isHigh 选择第一段内容 -- selects the first segment
     * @param isLow  选择第二段内容 -- selects the second segment
     */
    public void sendStatusPacket(boolean isHigh, boolean isLow) {
        // Uses the same framing as sendConnectPacket but with 12 content bytes: 6 common bytes, 3
        // chosen by isHigh and 3 chosen by isLow, with the checksum at bytes 12 and 13.
        byte[] bytes = new byte[14];
        byte[] content = new byte[12];
        System.arraycopy(BleUuids.emptyBytes, 0, content, 0, 6);
        if (isHigh) {
            System.arraycopy(BleUuids.emptyBytes, 0, content, 6, 3);
        } else {
            System.arraycopy(BleUuids.emptyBytes, 0, content, 6, 3);
        }
        if (isLow) {
            System.arraycopy(BleUuids.emptyBytes, 0, content, 9, 3);
        } else {
            System.arraycopy(BleUuids.emptyBytes, 0, content, 9, 3);
        }
        //检验和
        int checksum = ChecksumUtil.calculate(content, content.length);
        //拼接结果校验和
        System.arraycopy(content, 0, bytes, 0, content.length);
        int position = content.length;
        bytes[position++] = (byte) (checksum >> 8);
        bytes[position] = (byte) (checksum & 0XFF);
        sendData(bytes);
    }

    /**
     * 获取蓝牙适配器
     * get Bluetooth adapter
     *
     * @return BluetoothAdapter 蓝牙适配器 --Bluetooth adapter
     */
    public BluetoothAdapter getAdapter() {
        // The adapter is cached after the first successful lookup; the system service is tried
        // first.
        if (adapter == null) {
            try {
                BluetoothManager mBluetoothManager = (BluetoothManager) Ew002Application.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager != null) {
                    adapter = mBluetoothManager.getAdapter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Falls back to the default adapter when the service is missing, has no adapter or the
        // lookup throws.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter;
    }

    /**
     * 获取当前连接的设备
     * get current connected device
     *
     * @return BluetoothDevice 连接的设备 -- device
     */
    public BluetoothDevice getConnectedDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * TWS耳机是否已连接
     * was TWS connected
     *
     * @return boolean 是否连接 -- is connected
     */
    public boolean isHeadsetBluetoothConnected() {
        try {
            // A missing or disabled adapter counts as no headset.
            if (getAdapter() == null || !getAdapter().isEnabled()) {
                return false;
            }
            int a2dp = getAdapter().getProfileConnectionState(BluetoothProfile.A2DP);
            int headset = getAdapter().getProfileConnectionState(BluetoothProfile.HEADSET);
            int health = getAdapter().getProfileConnectionState(BluetoothProfile.HEALTH);
            int profile = -1;
            // Only one profile is queried, chosen in the order headset, then A2DP, then health.
            if (headset == BluetoothProfile.STATE_CONNECTED) {
                profile = BluetoothProfile.HEADSET;
            } else if (a2dp == BluetoothProfile.STATE_CONNECTED) {
                profile = BluetoothProfile.A2DP;
            } else if (health == BluetoothProfile.STATE_CONNECTED) {
                profile = BluetoothProfile.HEALTH;
            }
            if (profile == -1) {
                return false;
            }
            // Returns whether the proxy request was accepted, not whether the headset was found;
            // the device search runs later in onServiceConnected, and only a match there starts a
            // connection.
            return getAdapter().getProfileProxy(Ew002Application.getInstance(), new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (proxy == null) {
                        return;
                    }
                    // The device list is read before the proxy is closed, because it is needed
                    // after the close.
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    // Each call asks for a new proxy, so this one is released once read.
                    getAdapter().closeProfileProxy(profile, proxy);
                    BluetoothDevice psiDevice = null;
                    boolean found = false;
                    if (devices != null && devices.size() > 0) {
                        for (BluetoothDevice device : devices) {
                            Logger.info("PSIUtil onServiceConnected device name = " + device.getName() + " ,  Address = " + device.getAddress());
                            // Matches a fixed device name exactly; the first match wins.
                            if (device.getName() != null && device.getName().equals("FlyPods Lite")) {
                                psiDevice = device;
                                found = true;
                                break;
                            }
                        }
                    }
                    // The application's running flag is set on both branches, true only when a
                    // matching device was found.
                    if (found) {
                        Ew002Application.getInstance().setRunning(true);
                        //直接wait connect
                        initListener();
                        // The outer instance is used because inside the anonymous listener, this
                        // refers to the listener itself.
                        BluetoothDeviceManager.this.connect(psiDevice);
                    } else {
                        Ew002Application.getInstance().setRunning(false);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                }
            }, profile);
        } catch (Exception e) {
            Logger.info("isHeadsetBluetoothConnected Exception");
            e.printStackTrace();
        }
        // Reached only when something above threw, since every other path returns earlier.
        return false;
    }

    /**
     * 连接回调
     * connection callback
     */
    public interface ConnectionCallback {
        /**
         * 连接状态变更
         * Connect status changes
         *
         * @param isConnected 是否连接 -- is connected
         */
        void onConnectionStateChanged(boolean isConnected);

        /**
         * 接收到设备信息回调
         * Receive device data
         *
         * @param data 设备数据 -- data
         */
        void onReceive(byte[] data);

        /**
         * 发送设备信息回调
         * send device data
         *
         * @param data 设备数据 -- data
         */
        void onSend(byte[] data);
    }

    /**
     * 是否正在连接
     * Is connecting
     *
     * @return boolean 是否正在连接 -- is connecting
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * 重置连接标识符
     * reset the connect flag
     */
    public void resetConnected() {
        // Besides connect(), this is the only place that clears connected, because the listener
        // never clears it on a disconnect.
        connected = false;
    }
}
