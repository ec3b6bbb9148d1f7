package app.dorronia;

import app.util.HexUtil;
import app.util.Logger;

import ble.scanner.BleDevice;

import java.io.Serializable;

/**
 * 扫描包解析类
 * scan record parser
 */
public class ScanRecordParser implements Serializable {

    private String address; //耳机地址 -- Headphone Address

    private final byte[] advertBytes = new byte[4];

    private int rssi; //信号强度 -- rssi signal

    private int statusByte = 0; //状态字节 -- status byte

    private int modeByte = 0; //模式字节 -- mode byte

    private int majorVersion = 0; //版本号

    private int minorVersion = 0; //版本号

    private int deviceType = 0; // 产品ID -- Product_ID

    private byte[] extraData; //预留字段

    private int batteryLevel = -1; //电池电量 -- Battery level

    private int flagBits = 0; //标签位

    /**
     * 获取设备类型
     * get device type
     *
     * @return int 设备类型
     */
    public int getDeviceType() {
        return this.deviceType;
    }

    /**
     * 解析扫描结果
     * parse scan record
     *
     * @param result 扫描结果 -- scanResult
     */
    public void parse(BleDevice result) {
        Logger.info("parse scanResult==================================");
        //scanRecord bytes
        if (result == null || result.getScanRecord() == null) {
            Logger.info("parse scanResult == null||scanResult.getScanRecord() == null");
            Logger.info("parse scanResult==================================");
            return;
        }
        byte[] scanRecordBytes = result.getScanRecord().getBytes();
        //判空
        if (scanRecordBytes == null) {
            return;
        }

        if (scanRecordBytes.length < 23) {
            return;
        }
        //获取EIR/AD数据结构总长度
        int adStructureLength = (scanRecordBytes[3] & 0xFF);
        if (scanRecordBytes.length < adStructureLength + 3 + 1 || adStructureLength + 3 + 1 - 8 < 0) {
            return;
        }
        byte[] addressBytes = new byte[6];
        System.arraycopy(scanRecordBytes, 17, addressBytes, 0, 6);
        //地址小端转大端
        byte[] temp = new byte[6];
        for (int j = 0; j < temp.length; j++) {
            temp[j] = addressBytes[5 - j];
        }
        if (scanRecordBytes.length >= 30 && adStructureLength + 3 + 1 >= 30) {
            extraData = new byte[7];
            System.arraycopy(scanRecordBytes, 23, extraData, 0, extraData.length);
        }
        address = HexUtil.toHexColonRange(temp, 0, 6);
        result.getDevice().getAddress().toLowerCase();
        // 读取后未使用 -- read but not used
        int maskedFlag = (scanRecordBytes[adStructureLength + 3 + 1 - 8] & 0xFF) & 0xEF;
        rssi = result.getRssi();
        for (int i = 0; i < advertBytes.length; i++) {
            advertBytes[i] = scanRecordBytes[5 + i + 1];
        }
        statusByte = (scanRecordBytes[10] & 0xFF);
        modeByte = (scanRecordBytes[11] & 0xff);

        batteryLevel = scanRecordBytes[12] & 0xff;
        majorVersion = scanRecordBytes[13] & 0xff;
        minorVersion = scanRecordBytes[14] & 0xff;

        boolean isMultiConnect = (modeByte & 0x80) != 0;
        deviceType = modeByte & 0x7F;
        flagBits = statusByte & 0x20;//获取标记码为

        Logger.info("parse scanResult==================================");
    }

    /**
     * 获取耳机蓝牙地址
     * get headphone address
     *
     * @return String 耳机蓝牙地址
     */
    public String getAddress() {
        return address;
    }

    /**
     * 获取耳机电池电量
     * get headphone battery level
     *
     * @return int 耳机电池电量
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * 获取耳机rssi
     * get headphone rssi
     *
     * @return int RSSI
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * 获取版本号
     * get version
     *
     * @return int 版本号
     */
    public int getVersion() {
        return majorVersion * 1000 + minorVersion;
    }

    /**
     * 是否可发现
     * get discoverable status
     *
     * @return boolean 状态
     */
    public boolean isDiscoverable() {
        return flagBits == 0;
    }
}
