package app.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * hash工具类
 * Hash util
 */

public class HashUtil {

    /**
     * 异或校验码 -- XOR Check-code
     *
     * @param data 文件数据 -- Data
     * @param size 数据长度 -- length
     * @return byte 异或校验码 -- XOR Check-code
     */
    public static byte xorChecksum(byte[] data, int size) {
        byte checksum = 0;
        for (int i = 0; i < size; ++i) {
            checksum ^= data[i];
        }
        return checksum;
    }

    /**
     * 获取crc32校验码 -- Obtain crc32 Check code
     *
     * @param buf    数据 -- Data
     * @param offset 偏移 -- Offset
     * @param size   文件大小 -- Size
     * @return long crc32校验码 -- crc32 Check-code
     */
    public static long crc32(byte[] buf, int offset, int size) {
        CRC32 crc32 = new CRC32();
        crc32.update(buf, offset, size);
        return crc32.getValue();
    }

    /**
     * 查看字节数组是否相同
     * Checks whether two byte arrays are identical
     *
     * @param a 数组a Array a
     * @param b 数组b Array b
     * @return boolean 是否相同 -- is same
     */
    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a == null) {
            return (b == null);
        } else if (b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * SHA256加密
     * SHA256 Encryption
     *
     * @param data 数据 -- Data
     * @return byte[] SHA256加密后的数据 -- sha-256
     */
    private static byte[] sha256(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] arrayOfByte = null;
        try {
            MessageDigest localMessageDigest = MessageDigest.getInstance("sha-256");
            arrayOfByte = localMessageDigest.digest(data);
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            localNoSuchAlgorithmException.printStackTrace();
        }
        return arrayOfByte;
    }

    /**
     * 字节数组是否开始于另外一个字节数组
     * Whether an byte-array start with another byte-array
     *
     * @param a 数组a Array a
     * @param b 数组b Array b
     * @return boolean 是否以b开头 -- starts with b
     */
    public static boolean startsWith(byte[] a, byte[] b) {
        if (a == null) {
            return (b == null);
        } else if (b == null) {
            return true;
        }
        if (a.length < b.length) {
            return false;
        }
        for (int i = 0; i < b.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 从数组中拷贝一段数据
     * copy data from byte-array
     *
     * @param source 数据 -- source
     * @param from   数组起始位置 -- from
     * @param size   长度 -- length
     * @return byte[] 子数据 -- new-byte-array
     */
    public static byte[] copyRange(byte[] source, int from, int size) {
        byte[] result = new byte[size];
        System.arraycopy(source, from, result, 0, size);
        return result;
    }

    /**
     * 获取一段数组的sha256值 -- Obtain fragment sha256 code
     *
     * @param src 源数组 -- source
     * @param pos 起始位置 -- from
     * @param len 长度 -- length
     * @return byte[] sha256加密后的数据 -- sha-256
     */
    public static byte[] sha256OfRange(byte[] src, int pos, int len) {
        byte[] part = new byte[len];
        System.arraycopy(src, pos, part, 0, len);
        return sha256(part);
    }
}
