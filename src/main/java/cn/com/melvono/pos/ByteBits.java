/*
 * Tests bit number index of value, counting from 1 at the lowest bit; an index below 1 gives
 * false.
 */
package cn.com.melvono.pos;

public class ByteBits {
    public static boolean isHighBit(byte value, int index) {
        boolean ret = false;
        if (index <= 0) {
            return ret;
        }
        int mask = 1 << (index-1);
        if ((value&mask) == mask) {
            ret = true;
        }
        return ret;
    }
}
