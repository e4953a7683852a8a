/*
 * Produces lowercase hex MD5 digests of a file's bytes or of a string's UTF-8 bytes, compares a
 * file's digest with an expected value, and Base64-encodes text. The file path streams the file
 * through a DigestInputStream and formats the result with digest2Hex; the string path hashes in
 * one update and formats its own hex. Both give 32 characters, or null when no digest is produced.
 */
package cn.m4399.giab.support.security;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sign {
    /**
     * URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line breaks; the
     * text is encoded with the platform default charset.
     */
    public static String base64(CharSequence chars) {
        return Base64.encodeToString(chars.toString().getBytes(), Base64.NO_WRAP |
                Base64.URL_SAFE);
    }

    private static String digest2Hex(MessageDigest digest) {
        if (digest != null) {
            byte[] b = digest.digest();
            StringBuilder result = new StringBuilder();
            int v;
            for (byte b1 : b) {
                // Masks the signed byte to 0..255 and pads single digits, e.g. 0x05 gives "05".
                v = b1 & 0xff;
                if (Integer.toHexString(v).length() == 1) {
                    result.append("0");
                    result.append(Integer.toHexString(v));
                } else {
                    result.append(Integer.toHexString(v));
                }
            }
            return result.toString();
        }
        return null;
    }

    /**
     * A missing file gives false; otherwise the expected value must equal the lowercase hex digest
     * exactly, so an uppercase digest does not match, and a null comparison throws.
     */
    public static boolean equalMd5(String path, final String comparison) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        return comparison.equals(md5(file));
    }

    public static String md5(File file) {
        MessageDigest digest = null;
        // Null, missing, unreadable or non-regular files skip hashing, leaving digest null and the
        // result null.
        if (file != null && file.exists() && file.canRead() && file.exists() && file.isFile()) {
            DigestInputStream dis = null;
            try {
                digest = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(new FileInputStream(file), digest);
                // reading through the stream feeds every byte into the digest
                byte[] buffer = new byte[16384];
                while (dis.read(buffer) != -1);
            } catch (NoSuchAlgorithmException e) {
                // getInstance threw before assigning, so digest is still null and the method
                // returns null.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Clearing the digest makes a partly read file return null rather than a hash of
                // the bytes read so far.
                digest = null;
            } catch (Exception e) {
                e.printStackTrace();
                digest = null;
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return digest2Hex(digest);
    }

    public static String md5(String src) {
        // Null or empty input gives null instead of the digest of no bytes.
        if (src != null && src.length() != 0) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(src.getBytes(Charset.forName("UTF-8")));
                byte[] byteBuffer = messageDigest.digest();
                StringBuilder stringBuilder = new StringBuilder();
                for (int b : byteBuffer) {
                    // Bytes widen to int with their sign, so negatives get 256 added, e.g. -1
                    // becomes 255 and prints "ff"; values below 16 get a leading zero.
                    if (b < 0) {
                        b += 256;
                    }
                    if (b < 16) {
                        stringBuilder.append("0");
                    }
                    stringBuilder.append(Integer.toHexString(b));
                }
                return stringBuilder.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
