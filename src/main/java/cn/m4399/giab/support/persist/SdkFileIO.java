/*
 * Stores and loads single strings in files as an 8-byte little-endian length prefix followed by
 * the string's bytes in the platform default charset, and offers helpers to create directories and
 * empty files, delete files and set owner-only permissions. write makes sure the file and its
 * parent directories exist through touchIfNeed, then writeString and writeLong lay out the
 * prefixed bytes; read reverses this through readString, readLong and streamToBytes. I/O failures
 * are logged and reported as false or null.
 */
package cn.m4399.giab.support.persist;

import android.annotation.SuppressLint;

import cn.m4399.giab.support.AlLog;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SdkFileIO {
    @SuppressLint("SetWorldReadable")
    public static void chmod(String file_name) {
        // set readable and executable of file, for its owner only
        File my_path = new File(file_name);
        boolean retStatus = my_path.setReadable(true, true);
        AlLog.v("Set file '%s' readable success? %s", file_name, retStatus);
        retStatus = my_path.setExecutable(true, true);
        AlLog.v("Set file '%s' executable success? %s", file_name, retStatus);

        // run chmod to set file permission
        try {
            // Mode 700 gives the owner read, write and execute and removes all access for group
            // and others; the process is started but not waited for, and any exec failure is
            // printed and ignored.
            String[] command = {"chmod", "700", file_name};
            Runtime.getRuntime().exec(command);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Null is skipped and anything thrown by close is swallowed, so the finally blocks in read and
     * write cannot replace their result with an exception.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Joins base and each folder with the platform separator, e.g. base "/data" with folders "a",
     * "b" gives "/data/a/b"; with no folders the base alone is used.
     */
    public static boolean mkdirs(String base, String... folders) {
        StringBuilder path = new StringBuilder(base);
        for (String folder : folders) {
            path.append(File.separator);
            path.append(folder);
        }
        return mkdirsIfNeed(new File(path.toString()));
    }

    public static boolean mkdirsIfNeed(File dir) {
        // True when the path already exists, even as a regular file, or when mkdirs creates it
        // with any missing parents; null gives false.
        return dir != null && (dir.exists() || dir.mkdirs());
    }

    /**
     * Returns null when the file is null or missing, when the stored length is zero, or on any
     * IOException, including a file shorter than its 8-byte prefix or a body shorter than the
     * prefix says.
     */
    public static String read(File file) {
        String str = null;
        if (file != null && file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                str = readString(is);
            } catch (FileNotFoundException e) {
                AlLog.wtf("File '%s' to read not found", file.getAbsoluteFile());
            } catch (IOException e) {
                AlLog.wtf("Read file error: %s", e.getMessage());
            } finally {
                close(is);
            }
        }

        return str;
    }

    // little-endian 8-byte value
    private static long readLong(InputStream in) throws IOException {
        // Each byte is masked to 0..255 before shifting so sign extension cannot set high bits;
        // e.g. bytes 03 00 00 00 00 00 00 00 give 3.
        return (((long) read(in) & 0xffL)) |
                (((long) read(in) & 0xffL) << 8) |
                (((long) read(in) & 0xffL) << 16) |
                (((long) read(in) & 0xffL) << 24) |
                (((long) read(in) & 0xffL) << 32) |
                (((long) read(in) & 0xffL) << 40) |
                (((long) read(in) & 0xffL) << 48) |
                (((long) read(in) & 0xffL) << 56);
    }

    private static String readString(InputStream in) throws IOException {
        // The 64-bit prefix is narrowed to int; a zero length, which writeString produces for an
        // empty string, is read back as null.
        int length = (int) readLong(in);
        if (length == 0) {
            return null;
        }
        byte[] bytes = streamToBytes(in, length);
        return new String(bytes);
    }

    public static void rm(File file) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            AlLog.wtf("Delete file '%s' success? %s", file.getAbsoluteFile(), deleted);
        }
    }

    private static byte[] streamToBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int count;
        int pos = 0;
        // InputStream.read may return fewer bytes than asked, so the loop keeps filling the
        // remaining slice until length bytes are in or the stream ends.
        while (pos < length && ((count = in.read(bytes, pos, length - pos)) != -1)) {
            pos += count;
        }
        // A stream that ends early leaves pos short of length and becomes an IOException, which
        // read(File) logs before returning null.
        if (pos != length) {
            throw new IOException("Expected " + length + " bytes, read " + pos + " bytes");
        }
        return bytes;
    }

    public static boolean touchIfNeed(String base, String... folders) {
        StringBuilder path = new StringBuilder(base);
        for (String folder : folders) {
            path.append(File.separator);
            path.append(folder);
        }
        return touchIfNeed(new File(path.toString()));
    }

    /**
     * A bare name with no parent gives getParentFile() null, so mkdirsIfNeed returns false and no
     * file is created; createNewFile also returns false if the file appeared in between.
     */
    public static boolean touchIfNeed(File file) {
        if (file != null) {
            if (file.exists()) {
                return true;
            } else {
                if (!mkdirsIfNeed(file.getParentFile())) {
                    return false;
                }
                try {
                    return file.createNewFile();
                } catch (IOException e) {
                    AlLog.wtf("Read file error: %s", e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Content must not be null. Opening FileOutputStream truncates earlier content, so the file
     * holds only the new prefixed string; true is returned once every byte has been handed to the
     * stream, and a failed close is ignored.
     */
    public static boolean write(File file, final String content) {
        if (!touchIfNeed(file)) {
            return false;
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            writeString(os, content);
            return true;
        } catch (FileNotFoundException e) {
            AlLog.wtf("File '%s' to write not found", file.getAbsoluteFile());
        } catch (IOException e) {
            AlLog.wtf("Read file error: %s", e.getMessage());
        } finally {
            close(os);
        }
        return false;
    }

    // little-endian 8-byte value
    private static void writeLong(OutputStream out, long v) throws IOException {
        out.write((byte) v);
        out.write((byte) (v >>> 8));
        out.write((byte) (v >>> 16));
        out.write((byte) (v >>> 24));
        out.write((byte) (v >>> 32));
        out.write((byte) (v >>> 40));
        out.write((byte) (v >>> 48));
        out.write((byte) (v >>> 56));
    }

    private static void writeString(OutputStream out, String content) throws IOException {
        // Example: "abc" becomes 11 bytes, the prefix 03 00 00 00 00 00 00 00 then 61 62 63; the
        // prefix counts bytes, not characters.
        byte[] bytes = content.getBytes();
        writeLong(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    public static void rm(String path) {
        rm(new File(path));
    }

    public static String read(String file) {
        return read(new File(file));
    }

    public static boolean write(String file, String content) {
        return write(new File(file), content);
    }

    /**
     * Turns end of stream into EOFException so readLong cannot take -1 as data, which masked to
     * 0xff would read as 255.
     */
    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }
}
