package app.ui;

import android.app.Activity;

/**
 * 状态栏工具类
 * Status bar util
 */
public class StatusBarUtils {

    /**
     * 设置状态栏颜色
     * set the status bar colour
     *
     * @param activity 页面 -- activity
     * @param color    颜色值 -- ARGB colour
     */
    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
