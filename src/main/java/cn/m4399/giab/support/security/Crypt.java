/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding under a fixed key and IV and renders
 * the ciphertext as uppercase hex; desDecrypt reverses this by parsing the hex, decrypting and
 * decoding the bytes. Both use the platform default charset, and with key and IV fixed, equal
 * input always gives equal output.
 */
package cn.m4399.giab.support.security;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Crypt {
    private final static String DES_KEY_SPEC = "YOUR_DES_KEY";
    private final static String DES_IV_SPEC = "12345678";

    //将byte数组转成16进制字符串
    private static String byte2hex(byte[] b) {
        StringBuilder result = new StringBuilder();

        // Each byte becomes two digits, e.g. 0x0A gives "a", padded to "0A"; a null array gives an
        // empty string.
        for (int i = 0; b != null && i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex);
        }

        return result.toString().toUpperCase(Locale.US);
    }

    //DES算法完成数据加密和解密
    private static byte[] desCrypt(int mode, byte[] bt) {
        try {
            DESKeySpec dks = new DESKeySpec(DES_KEY_SPEC.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(DES_IV_SPEC.getBytes());
            cipher.init(mode, key, iv);
            // Padding rounds up to the next multiple of 8 bytes, e.g. 3 input bytes encrypt to 8
            // (16 hex chars) and 8 input bytes to 16 (32 hex chars).
            return cipher.doFinal(bt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On any exception the input bytes are returned unchanged.
        return bt;
    }

    public static String desDecrypt(String str) {
        byte[] src = desCrypt(Cipher.DECRYPT_MODE, hex2byte(str.getBytes()));
        return new String(src);
    }

    public static String desEncrypt(String str) {
        byte[] src = desCrypt(Cipher.ENCRYPT_MODE, str.getBytes());
        return byte2hex(src);
    }

    //将16进制字符串转换为byte数组
    private static byte[] hex2byte(byte[] b) {
        // Two hex characters make one byte, so an odd length throws, and a non-hex pair throws
        // NumberFormatException from parseInt.
        if ((b.length % 2) != 0)
            throw new IllegalArgumentException();
        byte[] hex = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);
            hex[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return hex;
    }
}
