/*
 * Stand-in for the terminal's SP security processor, the chip behind the SP comm port and the
 * driver's SP packet call. Its state sits in the plain fields below; a test sets them to put the
 * chip in a condition. An answer is a 4-byte big-endian status, then data; a broadcast gets none.
 */
package cn.com.melvono.pos;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SpChip {
    public int runState = 0x02; // 0x01 SBI, 0x02 AAI
    public int sbiVersion = 6;
    public int aaiVersion = 26;
    public int fontVersion = 1;
    public int tk88Version = 1;
    public boolean secure = true;
    public int factoryStep = 0x40;
    public String acquirer = "ACQ00001";
    public boolean keyCheck = true;
    public boolean installFlag = false;
    public String firmware = "SP V1.0";
    public String offlinePin;
    public final Map<Integer, byte[]> keys = new HashMap<>();
    public final Map<Integer, String> aliases = new HashMap<>();

    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final ByteArrayOutputStream signature = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public byte[] command(byte main, byte sub, byte indicator, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = 0;
        switch (((main & 0xFF) << 8) | (sub & 0xFF)) {
            case 0x0009: out.write(runState); break;
            case 0x000A: if (aaiVersion > 0) runState = 0x02; break; // boots only an AAI it holds
            case 0x0008: runState = 0x01; break;
            case 0x000B: status = secure ? 0xFFFF0000 : 0x0000FFFF; break;
            case 0x000C: out.writeBytes(ByteBuffer.allocate(4).putInt(version(data[0])).array()); break;
            case 0x0000: out.writeBytes(Arrays.copyOf(firmware.getBytes(), 20)); break;
            case 0x0006: break;
            case 0xA209:
                out.writeBytes(data[0] == 0x06 ? new byte[] {0, 0, (byte) factoryStep}
                        : new byte[] {0, (byte) (installFlag ? 0x01 : 0), (byte) (installFlag ? 0x29 : 0)});
                break;
            case 0xA205: out.write(0); out.writeBytes(acquirer.getBytes()); break;
            case 0xA213: status = keyCheck ? 0 : 1; break;
            case 0xA303: keys.put(data[0] & 0xFF, Arrays.copyOfRange(data, 4, 4 + (data[3] & 0xFF))); break;
            case 0xA318: aliases.put(data[1] & 0xFF, new String(data, 3, data[2] & 0xFF)); break;
            case 0xA31A: aliases.clear(); break;
            case 0xA307: status = pinBlock(data, out); break;
            case 0xA401: offlinePin = new String(data, 1, data[0]); break;
            case 0xA001: status = update(data); break;
            default: status = 1;
        }
        if (indicator == (byte) 0xFF) {
            return null;
        }
        return ByteBuffer.allocate(4 + out.size()).putInt(status).put(out.toByteArray()).array();
    }

    /**
     * Bytes written to the SP comm port: each whole request frame gets its reply frame.
     */
    public byte[] frames(byte[] value, int length) {
        pending.write(value, 0, length);
        byte[] buf = pending.toByteArray();
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        int start = 0;
        while (buf.length - start >= 3) {
            int dataLen = ((buf[start + 1] & 0xFF) << 8) | (buf[start + 2] & 0xFF);
            int end = start + dataLen + 8;
            if (buf.length < end) {
                break;
            }
            byte[] answer = command(buf[start + 3], buf[start + 4], buf[start + 5],
                    Arrays.copyOfRange(buf, start + 7, start + 3 + dataLen));
            if (answer != null) {
                ByteBuffer f = ByteBuffer.allocate(answer.length + 12);
                f.put((byte) 0x02).putShort((short) (answer.length + 4)).put(buf[start + 3]).put(buf[start + 4])
                        .put((byte) 0x8F).put(buf[start + 6]).put(answer).put((byte) 0x03);
                CRC32 crc = new CRC32();
                crc.update(f.array(), 1, answer.length + 7);
                replies.writeBytes(f.putInt((int) crc.getValue()).array());
            }
            start = end;
        }
        pending.reset();
        pending.write(buf, start, buf.length - start);
        return replies.toByteArray();
    }

    private int version(int img) {
        return img == 0x01 ? sbiVersion : img == 0x02 ? aaiVersion : img == 0x41 ? fontVersion : tk88Version;
    }

    private int pinBlock(byte[] data, ByteArrayOutputStream out) {
        byte[] key = keys.get(data[0] & 0xFF);
        if (key == null) {
            return 16;
        }
        byte[] block = new byte[16];
        byte[] key3 = new byte[24];
        for (int i = 0; i < 24; i++) {
            key3[i] = key[i % key.length];
            block[i % 16] = (byte) (data[2 + i % 16] ^ data[19 + i % 16]);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key3, "DESede"));
            out.write(cipher.doFinal(block), 0, data[35] == 0x02 ? 16 : 8);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    private int update(byte[] data) {
        int n = data.length > 4 ? ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : 0;
        switch (data[0]) {
            case 0x01: image.reset(); signature.reset(); // fall through
            case 0x02: image.write(data, 4, n); return 0;
            case 0x03: signature.write(data, 4, n); return 0;
            case 0x04: break;
            default: return 0;
        }
        byte[] img = Arrays.copyOf(image.toByteArray(), 0x208);
        image.reset();
        if (signature.size() == 0) {
            return 5;
        }
        signature.reset();
        switch (data[1]) {
            case 0x01: sbiVersion = littleEndian(img, 0x12, 2); return 0;
            case 0x02: aaiVersion = littleEndian(img, 0x08, 4); return 0;
            case 0x41: fontVersion = littleEndian(img, 0x24, 4); return 0;
            default: tk88Version = littleEndian(img, 0x204, 4); return 0x00010004; // TK88: reboot needed
        }
    }

    private static int littleEndian(byte[] b, int offset, int count) {
        int v = 0;
        for (int i = count - 1; i >= 0; i--) {
            v = (v << 8) | (b[offset + i] & 0xFF);
        }
        return v;
    }
}
