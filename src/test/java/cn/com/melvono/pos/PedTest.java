/*
 * Drives Ped.PedPin through PosManager, PosService and PosDriver's SP chip stub and checks the
 * codes it returns. The tests cover PIN blocks for two DES types, the offline path, a missing key,
 * an empty PIN, how SP status words map to Ped codes, and a remote failure after an earlier
 * success.
 */
package cn.com.melvono.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;

import hisense.pos.Ped;

public class PedTest extends PosTestBase {
    private static final byte[] PAN = "6222020000000001".getBytes();

    /**
     * Fixes the PAN, a PIN length of 4 to 12 and a timeout of 30, so each test varies only the
     * mode, key index, DES type, output block and PIN.
     */
    private int pin(Ped ped, byte mode, byte keyIndex, byte desType, byte[] block, String pin) {
        return ped.PedPin(mode, PAN, (byte) 4, (byte) 12, 30, keyIndex, desType, block, pin);
    }

    @Test
    public void pinBlockOnlineAndOffline() throws Exception {
        // Stores a 16-byte key in the chip stub's slot 0 before any PIN is computed.
        PosDriver.chip.keys.put(0, "0123456789ABCDEF".getBytes());
        Ped ped = Ped.getInstance(context);
        byte[] first = new byte[8];
        byte[] second = new byte[8];
        assertEquals(Ped.PED_OK, pin(ped, (byte) 0, (byte) 1, (byte) 1, first, "1234"));
        assertEquals(Ped.PED_OK, pin(ped, (byte) 0, (byte) 1, (byte) 1, second, "5678"));
        assertFalse(Arrays.equals(first, second));
        // Different PINs under the same key give different blocks, and neither block is all zero.
        assertFalse(Arrays.equals(new byte[8], first));
        // No log lines are written under the "keyboard" tag while the PIN is processed.
        assertTrue(ShadowLog.getLogsForTag("keyboard").isEmpty());
        byte[] triple = new byte[16];
        // DES type 3 fills a 16-byte block whose first 8 bytes match the type 1 block for the same
        // PIN.
        assertEquals(Ped.PED_OK, pin(ped, (byte) 0, (byte) 1, (byte) 3, triple, "1234"));
        assertArrayEquals(first, Arrays.copyOf(triple, 8));

        // Mode 0x02 needs no output block: the PIN itself reaches the chip stub, and the error
        // code stays PED_OK.
        assertEquals(Ped.PED_OK, pin(ped, (byte) 0x02, (byte) 1, (byte) 1, null, "4321"));
        assertEquals("4321", PosDriver.chip.offlinePin);
        assertEquals(Ped.PED_OK, ped.Ped_GetErrCode());

        // Ped's setPedPinResult reaches the service, so the manager reads back the same code and
        // block.
        ped.setPedPinResult(Ped.PED_OK, first);
        byte[] reported = new byte[8];
        assertEquals(Ped.PED_OK, pos.getPedPinResult(reported));
        assertArrayEquals(first, reported);
    }

    @Test
    public void emptyKeySlotAndEmptyPin() {
        Ped ped = Ped.getInstance(context);
        // Key index 5 has no key behind it, and the same code is kept for Ped_GetErrCode; an empty
        // PIN is rejected with PED_NULLINPUT_ERROR.
        assertEquals(Ped.PED_KEYNOTEXIST_ERROR, pin(ped, (byte) 0, (byte) 5, (byte) 1, new byte[8], "1234"));
        assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_GetErrCode());
        assertEquals(Ped.PED_NULLINPUT_ERROR, pin(ped, (byte) 0, (byte) 5, (byte) 1, new byte[8], ""));
    }

    @Test
    public void spStatusMapsToPedCodes() {
        final int[] status = {0, 4}; // status word, reply length
        host(new PosService(app) {
            @Override
            public int packetComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) {
                // The stubbed reply puts the status word big-endian in the first four bytes of
                // outData and reports status[1] as the reply length.
                ByteBuffer.wrap(outData).putInt(status[0]);
                return status[1];
            }
        });
        Ped ped = Ped.getInstance(context);
        int[][] cases = {{2, Ped.PED_REQUEST_ERROR}, {3, Ped.PED_PARAM_ERROR}, {4, Ped.PED_REQUESTPKGLEN_ERROR},
                {16, Ped.PED_KEYNOTEXIST_ERROR}, {21, Ped.PED_WKKEYCHECK_ERROR}, {68, Ped.PED_KEYLENMISMATCH_ERROR}};
        for (byte mode : new byte[] {0, 0x02}) {
            for (int[] c : cases) {
                status[0] = c[0];
                assertEquals(c[1], pin(ped, mode, (byte) 1, (byte) 1, new byte[8], "1234"));
            }
            // A status outside the table becomes PED_ERROR, and Ped_GetErrCode keeps the raw
            // status, here 9.
            status[0] = 9;
            assertEquals(Ped.PED_ERROR, pin(ped, mode, (byte) 1, (byte) 1, new byte[8], "1234"));
            assertEquals(9, ped.Ped_GetErrCode());
            status[0] = 0;
            // A 2-byte reply is too short to hold the 4-byte status, so even status 0 gives
            // PED_ERROR. The length is restored for the next mode.
            status[1] = 2;
            assertEquals(Ped.PED_ERROR, pin(ped, mode, (byte) 1, (byte) 1, new byte[8], "1234"));
            status[1] = 4;
        }
    }

    @Test
    public void remoteFailureAfterSuccessIsNoSuccess() {
        PosDriver.chip.keys.put(0, "0123456789ABCDEF".getBytes());
        final boolean[] fail = {false};
        // The proxy forwards each call to the real service until fail[0] is set, then throws
        // RemoteException as a failed remote call would.
        pos = new PosManager(app, (IPosManager) Proxy.newProxyInstance(IPosManager.class.getClassLoader(),
                new Class<?>[] {IPosManager.class}, (proxy, method, args) -> {
                    if (fail[0]) {
                        throw new RemoteException();
                    }
                    return method.invoke(service, args);
                }));
        Ped ped = Ped.getInstance(context);
        for (byte mode : new byte[] {0, 0x02}) {
            fail[0] = false;
            assertEquals(Ped.PED_OK, pin(ped, mode, (byte) 1, (byte) 1, new byte[8], "1234"));
            fail[0] = true;
            // A failing call must give PED_ERROR, not the PED_OK left over from the previous call.
            assertEquals(Ped.PED_ERROR, pin(ped, mode, (byte) 1, (byte) 1, new byte[8], "1234"));
        }
    }
}
