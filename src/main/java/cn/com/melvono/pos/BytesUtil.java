/*
 * Static helpers that turn byte arrays into an int, a slice, an upper-case hex string or ASCII
 * text.
 */
package cn.com.melvono.pos;

import java.nio.charset.StandardCharsets;

public class BytesUtil {
    /**
     * Big-endian: the first byte is the most significant. Up to 4 bytes.
     */
    public static int bytes2Int(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each step shifts the earlier bytes up by 8 and adds the next byte as 0..255, so
            // {0x01, 0x02} gives 0x0102, which is 258.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        // System.arraycopy throws if begin plus count runs past the end of src.
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The & 0xFF keeps negative bytes at two digits, so -1 prints as "FF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static String bytesToAscii(byte[] bytes, int offset, int len) {
        return new String(bytes, offset, len, StandardCharsets.US_ASCII);
    }
}
