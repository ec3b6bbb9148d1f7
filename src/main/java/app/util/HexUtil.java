package app.util;

/**
 * byte数组和字符串的转换工具类
 * Convert a Byte-Array to hex
 */
public class HexUtil {
    private final static char[] hex = "0123456789abcdef".toCharArray();

    /**
     * 把Byte数组转成16进制字符串
     * Convert a Byte-Array to hex
     *
     * @param bytes byte数组 -- byte-array
     * @return String 公式：01:01:01 -- Formula：01:01:01
     */
    public static String toHexColon(byte[] bytes) {
        StringBuilder r = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            r.append(hex[(bytes[i] & 0xf0) >>> 4]);
            r.append(hex[bytes[i] & 0x0f]);
            if (i < bytes.length - 1) {
                r.append(':');
            }
        }
        return r.toString();
    }

    /**
     * 把Byte数组指定范围转成16进制字符串
     * Convert a Byte-Array-Range to hex
     *
     * @param bytes         byte数组 -- byte-array
     * @param fromIndex     起始下标-- form index
     * @param offsetCounter 范围 -- length from index
     * @return String 公式：01:01:01 -- Formula：01:01:01
     */
    public static String toHexColonRange(byte[] bytes, int fromIndex, int offsetCounter) {
        StringBuilder r;
        if (bytes.length >= fromIndex + offsetCounter && fromIndex >= 0 && offsetCounter > 0) {
            byte[] bytes2 = new byte[offsetCounter];
            System.arraycopy(bytes, fromIndex, bytes2, 0, offsetCounter);
            r = new StringBuilder(bytes2.length * 2);
            for (int i = 0; i < bytes2.length; i++) {
                r.append(hex[(bytes2[i] & 0xf0) >>> 4]);
                r.append(hex[bytes2[i] & 0x0f]);
                if (i < bytes2.length - 1) {
                    r.append(":");
                }
            }
            return r.toString();
        }
        return "";
    }

    /**
     * 是否为大端
     * Whether big-endian
     *
     * @return boolean true:大端 false:小端 -- true：big-endian false： little- endian
     */
    private static boolean isBigEndian() {
        return true;
    }

    /**
     * Convert a Int to Byte-Array
     *
     * @param v 数字 -- integer
     * @return byte数组 -- Byte-Array
     */
    public static byte[] toBytes(int v) {
        return intToBytes(v, isBigEndian());
    }

    private static byte[] intToBytes(int v, boolean isBigEndian) {
        byte[] data = new byte[4];
        if (isBigEndian) {
            for (int i = 3; i >= 0; --i) {
                data[i] = (byte) (v & 0xff);
                v >>= 8;
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                data[i] = (byte) (v & 0xff);
                v >>= 8;
            }
        }

        return data;
    }

    /**
     * 把16进制字符串转换成Byte数组
     * Convert hex to Byte-Array
     *
     * @param hex 16进制字符串  -- hex
     * @return byte数组 -- Byte-Array
     */

    public static byte[] parseHex(String hex) {
        if (hex == null) {
            return null;
        }
        String[] split = hex.split(":");
        byte[] r = new byte[split.length];
        for (int i = 0; i < r.length; i++) {
            String n = split[i];
            if (n.length() != 2) {
                r[i] = 0;
            } else {
                try {
                    r[i] = (byte) Integer.parseInt(n, 16);
                } catch (Exception e) {
                    r[i] = 0;
                }
            }
        }
        return r;
    }

    /**
     * 把binary byte数组转换成16进制字符串
     * Convert binary byte-array to hex
     *
     * @param bytes byte数组 -- Byte-Array
     * @return String 公式：010101 -- Formula：010101
     */

    public static String toHex(byte[] bytes) {
        StringBuilder r = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            r.append(hex[(b & 0xf0) >>> 4]);
            r.append(hex[b & 0x0f]);
        }
        return r.toString();
    }
}
