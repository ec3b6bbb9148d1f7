package app.support;

import android.content.Context;

/**
 * 资源取值
 * Reads resource values
 */
public class AppKeyProvider {

    /**
     * 获取颜色值
     * get a colour resource's value
     *
     * @param context 上下文 -- context
     * @param colorId 颜色资源id -- colour resource id
     * @return int 颜色值 -- ARGB colour
     */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId);
    }
}
