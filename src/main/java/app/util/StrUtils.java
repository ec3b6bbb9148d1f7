package app.util;

/**
 * 字符串工具类
 * String util
 */
public class StrUtils {

    /**
     * 是否为空
     * Whether the string is null or has no characters
     *
     * @param str 字符串 -- string
     * @return boolean true:null或"" -- true for null or ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
