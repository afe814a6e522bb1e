/*
 * Exercises each PosManager call against PosService and PosDriver's stubs, port by port. Reads and
 * writes return byte counts, setup calls return 0, and after a close the next read, write or drain
 * returns a negative value. Several tests rely on loopback: what is written to a port is what the
 * next read returns.
 */
package cn.com.melvono.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;

import hisense.pos.Ped;

public class PosManagerTest extends PosTestBase {
    /**
     * Five known bytes used as payload, parameters and printed line.
     */
    private static final byte[] DATA = {0x11, 0x22, 0x33, 0x44, 0x55};

    @Test
    public void spCommPortExchangesFramesWithTheSpChip() throws Exception {
        byte[] frame = {0x02, 0x00, 0x04, 0x00, 0x09, 0x2F, 0x05, 0x03, 0, 0, 0, 0};
        CRC32 crc = new CRC32();
        // CRC32 runs over bytes 1 to 7. The loop writes the 32-bit value big-endian into bytes 8
        // to 11, with i=0 taking bits 24 to 31.
        crc.update(frame, 1, 7);
        for (int i = 0; i < 4; i++) {
            frame[8 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        }
        assertEquals(0, pos.SetSpCommPortParams(new byte[] {9, 6}, 2));
        byte[] params = new byte[2];
        // Reading the parameters returns the stored count, 2, and the same bytes.
        assertEquals(2, pos.GetSpCommPortParams(params));
        assertArrayEquals(new byte[] {9, 6}, params);
        assertEquals(12, pos.WriteSpCommPort(frame, 12));
        byte[] reply = new byte[64];
        // The SP stub answers the 12-byte frame with a 17-byte reply, and the test checks three
        // fixed positions in it.
        assertEquals(17, pos.ReadSpCommPort(reply, 64));
        assertEquals((byte) 0x8F, reply[5]);
        assertEquals(0x05, reply[6]);
        assertEquals(0x02, reply[11]);

        pos.WriteSpCommPort(frame, 12);
        // Flushing after a second write drops the pending reply, so the read finds 0 bytes.
        pos.FlushSpCommPort();
        assertEquals(0, pos.ReadSpCommPort(reply, 64));
        pos.CloseSpCommPort();
        assertTrue(pos.ReadSpCommPort(reply, 64) < 0);
        // Reopening returns 0 and leaves the port open, as the constructor left it.
        assertEquals(0, pos.OpenSpCommPort());
    }

    @Test
    public void printerHoldsTheLinesPrinted() throws Exception {
        // Printing before OpenPrinter fails with -1.
        assertEquals(-1, pos.CharLinePrint(DATA, 2, 0));
        assertTrue(pos.OpenPrinter());
        assertEquals(0, pos.CharLinePrint("AB".getBytes(), 2, 0));
        // Only buffLenWei bytes are printed: 3 of DATA's 5.
        assertEquals(0, pos.DataLinePrint(DATA, 3));
        assertTrue(pos.SetPrintParams(DATA, 2));
        byte[] params = new byte[2];
        assertTrue(pos.GetPrintParams(params));
        assertArrayEquals(new byte[] {0x11, 0x22}, params);
        assertEquals(0, pos.SetPrintVoltage("24"));
        assertEquals("24", PosDriver.printVoltage);
        assertTrue(pos.ClosePrinter());
        // Each print call appends one entry to PosDriver.printed, so the last two entries are this
        // test's lines.
        int n = PosDriver.printed.size();
        assertArrayEquals("AB".getBytes(), PosDriver.printed.get(n - 2));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, PosDriver.printed.get(n - 1));
    }

    @Test
    public void scanBarLoopsBack() throws Exception {
        assertTrue(pos.OpenPosScanBar());
        assertEquals(0, pos.SetPosScanBarParams(DATA, 1));
        byte[] params = new byte[1];
        assertEquals(1, pos.GetPosScanBarParams(params));
        assertEquals(0x11, params[0]);
        assertEquals(5, pos.WritePosScanBar(DATA, 5));
        byte[] got = new byte[5];
        assertEquals(5, pos.ReadPosScanBar(got, 5));
        assertArrayEquals(DATA, got);
        assertTrue(pos.ClosePosScanBar());
        assertTrue(pos.ReadPosScanBar(got, 5) < 0);
    }

    @Test
    public void uartPortLoopsBackAndFlushes() throws Exception {
        // Reading UART 2 before it is opened returns a negative value.
        assertTrue(pos.ReadUartPort(2, new byte[5], 5) < 0);
        assertEquals(0, pos.OpenUartPort(2));
        assertEquals(0, pos.SetUartPortParams(2, DATA, 2));
        assertEquals(5, pos.WriteUartPort(2, DATA, 5));
        assertEquals(0, pos.TcdrainUartPort(2));
        byte[] got = new byte[3];
        assertEquals(3, pos.ReadUartPort(2, got, 3));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, got);
        // Five bytes written and three read leave two. The flush discards them, so the next read
        // returns 0.
        assertEquals(0, pos.FlushUartPort(2));
        assertEquals(0, pos.ReadUartPort(2, got, 3));
        pos.CloseUartPort(2);
        assertTrue(pos.TcdrainUartPort(2) < 0);
    }

    @Test
    public void usbTtyPortLoopsBackAndFlushes() throws Exception {
        assertEquals(0, pos.OpenUsbTtyPort(0));
        assertEquals(0, pos.SetUsbTtyPortParams(0, DATA, 2));
        assertEquals(5, pos.WriteUsbTtyPort(0, DATA, 5));
        assertEquals(0, pos.TcdrainUsbTtyPort(0));
        byte[] got = new byte[8];
        // An 8-byte read returns only the 5 bytes waiting.
        assertEquals(5, pos.ReadUsbTtyPort(0, got, 8));
        assertArrayEquals(DATA, Arrays.copyOf(got, 5));
        pos.WriteUsbTtyPort(0, DATA, 5);
        assertEquals(0, pos.FlushUsbTtyPort(0));
        assertEquals(0, pos.ReadUsbTtyPort(0, got, 8));
        pos.CloseUsbTtyPort(0);
        assertTrue(pos.WriteUsbTtyPort(0, DATA, 5) < 0);
    }

    @Test
    public void spiPortLoopsBack() throws Exception {
        assertEquals(0, pos.OpenSpiCommPort(1));
        assertEquals(5, pos.WriteSpiCommPort(1, DATA, 5));
        byte[] got = new byte[5];
        assertEquals(5, pos.ReadSpiCommPort(1, got, 5));
        assertArrayEquals(DATA, got);
        pos.CloseSpiCommPort(1);
        assertTrue(pos.ReadSpiCommPort(1, got, 5) < 0);
    }

    @Test
    public void uart1ReceiveThreadQueuesWhatArrives() throws Exception {
        pos.OpenUartPort(1);
        // Once the thread runs, the loopback bytes are moved into the queue, and ReadUartPort(1)
        // serves them from there.
        assertEquals(0, pos.StartUart1RecvThread());
        pos.WriteUartPort(1, DATA, 5);
        byte[] got = new byte[8];
        int n = 0;
        // Polls up to 200 times with 10 ms pauses, about two seconds, adding up each read's count
        // until 5 bytes have come through.
        for (int i = 0; i < 200 && n < 5; i++) {
            int r = pos.ReadUartPort(1, got, 8);
            n += r;
            if (r == 0) {
                Thread.sleep(10);
            }
        }
        assertEquals(5, n);
        assertArrayEquals(DATA, Arrays.copyOf(got, 5));
        assertEquals(0, pos.StopUart1RecvThread());
        // After the thread stops, UART 1 reads go straight to the port again, so the 2 bytes
        // written come back at once.
        pos.WriteUartPort(1, DATA, 2);
        assertEquals(2, pos.ReadUartPort(1, got, 8));
        pos.CloseUartPort(1);
    }

    @Test
    public void timeSetterMovesTheWallClock() throws Exception {
        // The month is passed 1-based, so 3 must show on the clock as Calendar.MARCH.
        pos.setHI98Time(2031, 3, 4, 5, 6, 7);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        assertEquals(2031, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(4, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(5, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(6, c.get(Calendar.MINUTE));
    }

    @Test
    public void pinHandoffStartsTheKeyboardAndReturnsItsResult() throws Exception {
        byte[] pan = "6222020000000001".getBytes();
        pos.Ped_GetPin("online", false, 0, "PIN", "1.00", (byte) 0, pan, null, (byte) 4, (byte) 12, 30, (byte) 1, (byte) 1);
        // Robolectric records the keyboard activity's intent, which carries the PAN as an extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PosService.ACTION_GET_PIN, started.getAction());
        assertArrayEquals(pan, started.getByteArrayExtra("pszPAN"));
        byte[] block = new byte[8];
        // Before any result is set, the code is PED_PIN_PENDING.
        assertEquals(PosService.PED_PIN_PENDING, pos.getPedPinResult(block));

        pos.setPedPinResult(Ped.PED_OK, DATA);
        assertEquals(Ped.PED_OK, pos.getPedPinResult(block));
        assertArrayEquals(DATA, Arrays.copyOf(block, 5));
        // Cancelling changes only the code, to PED_CANCEL_ERROR.
        pos.cancelPedPin();
        assertEquals(Ped.PED_CANCEL_ERROR, pos.getPedPinResult(block));
    }

    @Test
    public void commandBoardAndSerialNumbers() throws Exception {
        assertEquals(0, pos.doCommand("true"));
        // doCommand returns the shell's exit status.
        assertEquals(3, pos.doCommand("exit 3"));
        assertEquals(0, pos.UpdateBoardNo("B-0042"));
        assertEquals("B-0042", PosDriver.boardNo);
        SystemProperties.set("ro.stable.sys.msnno", "MSN0000000000G51");
        assertEquals("MSN0000000000G51", pos.ReadMsnNo());
    }

    @Test
    public void cashDrawerOpensOnAPulse() throws Exception {
        // PosDriver's flag is static and shared across tests, so it is reset first.
        PosDriver.cashBoxOpen = false;
        assertEquals(0, pos.GetCashBoxStatus());
        assertEquals(0, pos.OpenCashBox(100));
        assertEquals(1, pos.GetCashBoxStatus());
    }

    @Test
    public void emmcAreasAndDeviceSerialNumbersReturnWhatWasWritten() throws Exception {
        byte[] got = new byte[16];
        assertEquals(5, pos.WriteSNtoEmmc(DATA, 5));
        // Reads return the stored length, 5, not the buffer's 16.
        assertEquals(5, pos.ReadSNFromEmmc(got, 16));
        assertArrayEquals(DATA, Arrays.copyOf(got, 5));
        pos.WriteMACtoEmmc("AABBCC".getBytes(), 6);
        assertEquals(6, pos.ReadMACFromEmmc(got, 16));
        assertEquals("AABBCC", new String(got, 0, 6));
        pos.WritePRtoEmmc("one".getBytes(), 3, 1);
        pos.WritePRtoEmmc("two".getBytes(), 3, 2);
        // The PR areas for type 1 and type 2 are kept apart.
        assertEquals(3, pos.ReadPRFromEmmc(got, 16, 1));
        assertEquals("one", new String(got, 0, 3));
        pos.WriteDevSNPort("ttyS1", "SN1".getBytes(), 3);
        assertEquals(3, pos.ReadDevSNPort("ttyS1", got, 16));
        assertEquals("SN1", new String(got, 0, 3));
        // A port that was never written returns 0 bytes.
        assertEquals(0, pos.ReadDevSNPort("ttyS2", got, 16));
    }
}
