package app.util;

/**
 * 校验和工具类
 * Checksum util
 */
public class ChecksumUtil {

    /**
     * 16位校验和：前length个字节的无符号和
     * 16-bit checksum: the unsigned sum of the first length bytes, kept to 16 bits
     *
     * @param data   数据 -- data
     * @param length 长度 -- length
     * @return int 校验和 -- checksum, 0..0xFFFF
     */
    public static int calculate(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
