package app.util;

import android.content.Context;

import app.support.AppKeyProvider;

import com.bitaxon.app.ew002.wizard.freebuds.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC工具类
 * HMAC Util
 */
public class HmacUtil {
    /**
     * 生成HMAC256加密密码
     * create hmac256
     *
     * @param context 上下文 -- context
     * @param data    数据 -- data
     * @return String 密码 -- hmac string
     */
    public static String computeHmac(Context context, byte[] data) {
        String hmac = null;
        try {
            byte[] keyData = buildMacKey(context);
            //Key超过64自动转为sha256 -- The key is over 64. Let it convert to sha256 automatically
            if (keyData.length > 64) {
                keyData = sha256(keyData);
            }
            SecretKeySpec key = new SecretKeySpec(keyData, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] bytes = mac.doFinal(data);
            hmac = HexUtil.toHex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return hmac;
        }
        return hmac;
    }

    /**
     * 生成HMAC256加密密码
     * create hmac256
     *
     * @param context 上下文 -- context
     * @return byte[] hmac字节数组 -- hmac byte-array
     */
    public static byte[] buildMacKey(Context context) {
        byte[] E = HexUtil.toBytes(AppKeyProvider.getColor(context, R.color.mac_key));
        byte[] W = HexUtil.parseHex("");
        byte[] RAND = HexUtil.parseHex(context.getString(R.string.mac_key));
        byte[] result = new byte[E.length + W.length + RAND.length];

        int ei = 0;
        int wi = 0;
        int mi = 0;
        for (int i = 0; i < result.length; i++) {
            if (i % 8 == 0) {
                result[i] = E[ei++];
            } else if (i % 2 == 0) {
                result[i] = W[wi++];
            } else {
                result[i] = RAND[mi++];
            }
        }
        return result;
    }

    /**
     * SHA256加密
     * SHA256 Encryption
     *
     * @param data 数据 -- Data
     * @return byte[] SHA256加密后的数据 -- sha-256
     */
    public static byte[] sha256(byte[] data) {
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
}
