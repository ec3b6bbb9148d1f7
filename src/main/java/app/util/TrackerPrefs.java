package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sp工具类
 * sp util
 */
public class TrackerPrefs {

    private static SharedPreferences sp;

    /**
     * 权限标识 --permission flag
     */
    private static final String PERMISSION_AGREE = "permission_notification_agree";

    /**
     * 保存权限 -- save-permission
     *
     * @param context 上下文 -- context
     * @param value   权限 -- value
     */
    public static void saveNotificationAgreed(Context context, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(PERMISSION_AGREE, value);
        editor.apply();
    }

    private static final String BIN_SHA_LEFT = "bin_Sha_left";

    /**
     * 保存左耳的bin sha256 -- Save left-earphone bin sha-256 value
     *
     * @param context 上下文 -- context
     * @param bytes   is sha256 bytes data
     */
    public static void saveBinShaLeft(Context context, byte[] bytes) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (bytes != null) {
            editor.putString(BIN_SHA_LEFT, HexUtil.toHexColon(bytes));
        } else {
            editor.remove(BIN_SHA_LEFT);
        }
        editor.apply();
    }

    /**
     * 加载左耳的bin sha256 -- load left-earphone bin sha-256 value
     *
     * @param context 上下文 --  context
     * @return byte[]  left bin sha256
     */
    public static byte[] loadBinShaLeft(Context context) {
        if (context == null) {
            return null;
        }
        String edit = getPrefs(context).getString(BIN_SHA_LEFT, null);
        if (StrUtils.isEmpty(edit)) {
            return null;
        }
        return HexUtil.parseHex(edit);
    }

    private static final String BIN_SHA_RIGHT = "bin_Sha_right";

    /**
     * 保存右耳的bin sha256 -- Save right-earphone bin sha-256 value
     *
     * @param context 上下文 --  context
     * @param bytes   bin sha256 packet data
     */
    public static void saveBinShaRight(Context context, byte[] bytes) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (bytes != null) {
            editor.putString(BIN_SHA_RIGHT, HexUtil.toHexColon(bytes));
        } else {
            editor.remove(BIN_SHA_RIGHT);
        }
        editor.apply();
    }

    /**
     * 加载右耳的bin sha256 -- load right-earphone bin sha-256 value
     *
     * @param context 上下文 --  context
     * @return byte[]  sha-256
     */
    public static byte[] loadBinShaRight(Context context) {
        if (context == null) {
            return null;
        }
        String edit = getPrefs(context).getString(BIN_SHA_RIGHT, null);
        if (StrUtils.isEmpty(edit)) {
            return null;
        }
        return HexUtil.parseHex(edit);
    }

    private static final String RANDOM_CODE_LEFT = "random_code_left";


    /**
     * 保存左耳的随机码 -- Save left ear Random-Code
     *
     * @param context context
     * @param bytes   Is Random-Code bytes data
     */
    public static void saveRandomCodeLeft(Context context, byte[] bytes) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (bytes != null) {
            editor.putString(RANDOM_CODE_LEFT, HexUtil.toHexColon(bytes));
        } else {
            editor.remove(RANDOM_CODE_LEFT);
        }
        editor.apply();
    }

    private static final String RANDOM_CODE_RIGHT = "random_code_right";

    /**
     * 保存右耳的随机码 -- Save right ear Random-Code
     *
     * @param context 上下文 -- context
     * @param bytes   Is Random-Code bytes data
     */
    public static void saveRandomCodeRight(Context context, byte[] bytes) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (bytes != null) {
            editor.putString(RANDOM_CODE_RIGHT, HexUtil.toHexColon(bytes));
        } else {
            editor.remove(RANDOM_CODE_RIGHT);
        }
        editor.apply();
    }

    /**
     * 加载左耳的随机码 -- load LEFT Random Code
     *
     * @param context 上下文 -- context
     * @return byte[] Random Code
     */
    public static byte[] loadRandomCodeLeft(Context context) {
        if (context == null) {
            return null;
        }
        String edit = getPrefs(context).getString(RANDOM_CODE_LEFT, null);
        if (StrUtils.isEmpty(edit)) {
            return null;
        }
        return HexUtil.parseHex(edit);
    }

    /**
     * 加载右耳的随机码 -- load RIGHT Random Code
     *
     * @param context 上下文 -- context
     * @return byte[] Random Code
     */
    public static byte[] loadRandomCodeRight(Context context) {
        if (context == null) {
            return null;
        }
        String edit = getPrefs(context).getString(RANDOM_CODE_RIGHT, null);
        if (StrUtils.isEmpty(edit)) {
            return null;
        }
        return HexUtil.parseHex(edit);
    }

    /**
     * 获取SP对象 -- Obtain Sp Object
     *
     * @param context 上下文 -- context
     * @return SharedPreferences SP对象 -- sp
     */
    private static SharedPreferences getPrefs(Context context) {
        if (sp == null && context != null) {
            sp = context.getSharedPreferences("TRACKER_PREF", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * 获取权限标识 -- permission flag
     *
     * @param context 上下文 -- context
     * @return boolean 权限标识 -- is agree
     */
    public static boolean isNotificationAgreed(Context context) {
        return getPrefs(context).getBoolean(PERMISSION_AGREE, false);
    }
}
