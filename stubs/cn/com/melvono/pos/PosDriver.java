/*
 * Stand-in for the terminal's native driver library, the hardware under PosService. Ports go by
 * name; every port but the SP comm port ("sp") is a loopback, and the SP comm port's peer is the
 * SP chip (SpChip). Printer, cash drawer, eMMC areas and board number keep their state in the
 * public fields below.
 */
package cn.com.melvono.pos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosDriver {
    public static final String SP = "sp";
    public static SpChip chip = new SpChip();
    public static boolean spUpdateEnable;
    public static boolean printerOpen;
    public static byte[] printParams = new byte[0];
    public static String printVoltage;
    public static final List<byte[]> printed = new ArrayList<>();
    public static boolean cashBoxOpen;
    public static final Map<String, byte[]> areas = new HashMap<>();
    public static String boardNo;

    private static final Map<String, Port> ports = new HashMap<>();

    private static class Port {
        boolean open;
        byte[] params = new byte[0];
        final ArrayDeque<Byte> in = new ArrayDeque<>();
    }

    private static Port port(String name) {
        return ports.computeIfAbsent(name, k -> new Port());
    }

    public static synchronized int open(String name) {
        port(name).open = true;
        return 0;
    }

    public static synchronized void close(String name) {
        port(name).open = false;
        port(name).in.clear();
    }

    public static synchronized int setParams(String name, byte[] buffer, int length) {
        port(name).params = Arrays.copyOf(buffer, length);
        return 0;
    }

    public static synchronized int getParams(String name, byte[] params) {
        byte[] p = port(name).params;
        System.arraycopy(p, 0, params, 0, Math.min(p.length, params.length));
        return p.length;
    }

    public static synchronized int read(String name, byte[] value, int length) {
        Port p = port(name);
        if (!p.open) {
            return -1;
        }
        int n = 0;
        while (n < length && !p.in.isEmpty()) {
            value[n++] = p.in.poll();
        }
        return n;
    }

    public static synchronized int write(String name, byte[] value, int length) {
        Port p = port(name);
        if (!p.open) {
            return -1;
        }
        byte[] back = name.equals(SP) ? chip.frames(value, length) : Arrays.copyOf(value, length);
        for (byte b : back) {
            p.in.add(b);
        }
        return length;
    }

    public static synchronized int flush(String name) {
        port(name).in.clear();
        return port(name).open ? 0 : -1;
    }

    public static synchronized int tcdrain(String name) {
        return port(name).open ? 0 : -1;
    }

    /**
     * The SP packet call: the chip's answer goes to outData; its length comes back, 0 for a broadcast.
     */
    public static synchronized int spPacket(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData) {
        byte[] answer = chip.command(mainCmd, subCmd, indicator,
                inData == null ? new byte[0] : Arrays.copyOf(inData, inDataLen));
        if (answer == null) {
            return 0;
        }
        System.arraycopy(answer, 0, outData, 0, answer.length);
        return answer.length;
    }

    public static synchronized int print(byte[] line, int length) {
        if (!printerOpen) {
            return -1;
        }
        printed.add(Arrays.copyOf(line, length));
        return 0;
    }

    public static synchronized int writeArea(String area, byte[] value, int length) {
        areas.put(area, Arrays.copyOf(value, length));
        return length;
    }

    public static synchronized int readArea(String area, byte[] value, int length) {
        byte[] stored = areas.getOrDefault(area, new byte[0]);
        int n = Math.min(length, stored.length);
        System.arraycopy(stored, 0, value, 0, n);
        return n;
    }
}
