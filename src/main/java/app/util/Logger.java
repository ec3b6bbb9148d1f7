package app.util;

/**
 * 日志工具类
 * Logger util
 */
public class Logger {

    /**
     * 打印日志
     * print log
     *
     * @param tag     标签 -- tag
     * @param message 日志内容 -- log
     */
    public static void logWithTag(String tag, String message) {

    }

    /**
     * 打印错误日志
     * print error log
     *
     * @param tag     标签 -- tag
     * @param message 日志内容 -- log
     */
    public static void logErrorWithTag(String tag, String message) {

    }

    /**
     * 打印日志
     * print info log
     *
     * @param message 日志内容 -- log
     */
    public static void info(String message) {

    }
}
