/*
 * Drives SpUpdateBase and PosManager's SP calls against the SpChip behind PosDriver, both through
 * the packet call and as framed bytes on the SP comm port. Images are written into spFilesPath
 * with their version at the offset the chip reads back when an update finishes, so a changed chip
 * version proves that an image went through. Tests that need a faulty line call host with an
 * overriding PosService before their first sp() call.
 */
package cn.com.melvono.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemProperties;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

public class SpUpdateBaseTest extends PosTestBase {
    /**
     * These are the image codes as the chip's version query maps them: 0x01 SBI, 0x02 AAI, 0x41
     * font, and any other code, such as 0x03, reads the TK88 version.
     */
    private static final byte SBI = 0x01, AAI = 0x02, FONT = 0x41, TK88 = 0x03;

    /** Writes an image whose header holds version at offset (little-endian), with its signature if signed. */
    private static void image(String name, int offset, int version, boolean signed) throws Exception {
        File dir = new File(SpUpdateBase.spFilesPath);
        dir.mkdirs();
        byte[] img = new byte[1500];
        for (int i = 0; i < 4; i++) {
            // The version is stored little-endian: version 7 at 0x12 gives 07 00 00 00 at 0x12 to
            // 0x15. The chip reads only two bytes back for SBI.
            img[offset + i] = (byte) (version >> (8 * i));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(img);
        }
        // An unsigned call writes no .signed file and leaves any earlier one in place.
        if (signed) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".signed"))) {
                out.write(new byte[300]);
            }
        }
    }

    private static void newerImages() throws Exception {
        // Each version is one above the chip's defaults (SBI 6, AAI 26, font 1, TK88 1), so every
        // check finds an update due.
        image("xip_sbi.sign.bin", 0x12, 7, true);
        image("lynx_aai.bin.xip.secure", 0x08, 27, true);
        image("FontLib.bin", 0x24, 2, true);
        image("thk88.bin", 0x204, 2, true);
    }

    private SpUpdateBase sp() {
        return SpUpdateBase.getInstance(app, service);
    }

    private int reboots() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getTimesRebooted();
    }

    @Test
    public void bootUpdatesOlderImagesThenFindsNoneDue() throws Exception {
        newerImages();
        // Chip versions change only when an update finishes, so the assertions below show that
        // systemReady sent all four images.
        service.systemReady();
        SpChip chip = PosDriver.chip;
        assertEquals(7, chip.sbiVersion);
        assertEquals(27, chip.aaiVersion);
        assertEquals(2, chip.fontVersion);
        assertEquals(2, chip.tk88Version);
        assertEquals(1, reboots()); // TK88 answered that it needs one
        assertFalse(sp().getSpFirmwareFlag());
        assertFalse(sp().checkUpdateSBI());
        assertFalse(sp().checkUpdateAAI());
        assertFalse(sp().checkUpdateFontLib());
        assertFalse(sp().checkUpdateTK88());
    }

    @Test
    public void spCommandExchange() throws Exception {
        byte[] out = new byte[256];
        // A 4-byte status plus the one run-state byte gives length 5; out[4] is 0x02, the chip's
        // default AAI state.
        assertEquals(5, pos.packetComm((byte) 0, (byte) 0x09, PosManager.INDCATOR_REQUEST, null, 0, out, 1000));
        assertEquals(0x02, out[4]);
        // The version reply is the status plus four big-endian bytes, 8 in all; 26 is the chip's
        // default AAI version.
        assertEquals(8, pos.updateSpPacketComm((byte) 0, (byte) 0x0C, PosManager.INDCATOR_REQUEST, new byte[] {AAI}, 1, out, 1000));
        assertEquals(26, BytesUtil.bytes2Int(BytesUtil.subBytes(out, 4, 4)));
        // A broadcast gets no answer, so the length is 0, yet the command still runs and drops the
        // chip into SBI.
        assertEquals(0, pos.packetComm((byte) 0, (byte) 0x08, PosManager.INDCATOR_BROADCAST, null, 0, out, 1000));
        assertEquals(0x01, PosDriver.chip.runState);
        pos.setSpUpdateEnable(true);
        assertTrue(PosDriver.spUpdateEnable);
        sp().setSpUpdateEnable(false);
        assertFalse(PosDriver.spUpdateEnable);
    }

    @Test
    public void spRunState() {
        PosDriver.chip.runState = 0x01;
        assertEquals(SpUpdateBase.ERROR, sp().resetSPInSBI()); // sent only from AAI
        assertEquals(0x01, sp().checkSPStatus());
        // The chip boots into AAI only because it holds one (aaiVersion 26 is above 0).
        sp().startSP_SBI_2_AAI();
        assertEquals(0x02, sp().checkSPStatus());
        assertEquals(0, sp().resetSPInSBI());
        assertEquals(0x01, sp().checkSPStatus());
    }

    @Test
    public void spAndImageVersions() throws Exception {
        assertEquals(-1, sp().getNewSBIVersion());
        newerImages();
        assertEquals(7, sp().getNewSBIVersion());
        assertEquals(27, sp().getNewAAIVersion());
        assertEquals(2, sp().getNewFontVersion());
        assertEquals(2, sp().getNewTK88Version());
        // returnBytes carry the chip's big-endian version word, here the default fontVersion 1 and
        // sbiVersion 6.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, sp().getSpVersion(FONT).returnBytes);
        assertArrayEquals(new byte[] {0, 0, 0, 6}, sp().getOldBinVersion(SBI).returnBytes);
        assertTrue(sp().getSPVersion().startsWith(PosDriver.chip.firmware));
    }

    @Test
    public void firmwareUpdate() throws Exception {
        newerImages();
        assertEquals(SpUpdateBase.OK, sp().updateHandShake(SBI));
        assertTrue(sp().checkUpdateSBI());
        // Every completed update in this class returns 44, while a rejected one returns ERROR.
        assertEquals(44, sp().update_sbi());
        assertEquals(7, PosDriver.chip.sbiVersion);
        assertTrue(sp().checkUpdateAAI());
        assertEquals(44, sp().update_aai());
        assertTrue(sp().checkUpdateFontLib());
        assertEquals(44, sp().update_fontlib());
        assertTrue(sp().checkUpdateTK88());
        assertEquals(44, sp().update_tk88());
        assertEquals(2, PosDriver.chip.tk88Version);
        assertFalse(sp().checkTK88UpdateFlag());
    }

    @Test
    public void oldSbiUpdatesOverFramesAndAnUnsignedImageFails() throws Exception {
        PosDriver.chip.sbiVersion = 1; // below 2: framed commands from here on
        newerImages();
        // Rewriting the AAI image unsigned does not remove the .signed file that newerImages made,
        // so that file is deleted by hand.
        image("lynx_aai.bin.xip.secure", 0x08, 27, false);
        new File(SpUpdateBase.spFilesPath + "lynx_aai.bin.xip.secure.signed").delete();
        assertTrue(sp().checkUpdateSBI());
        assertEquals(44, sp().update_sbi());
        assertEquals(7, PosDriver.chip.sbiVersion);
        assertTrue(sp().checkUpdateAAI());
        // With no signature bytes received, the chip answers status 5 at the finishing step and
        // keeps aaiVersion at 26.
        assertEquals(SpUpdateBase.ERROR, sp().update_aai());
        assertEquals(26, PosDriver.chip.aaiVersion);
        assertFalse(sp().setSpFirmwareFlag(1));
    }

    @Test
    public void tk88WaitsForARebootWhenSbiAndAaiAreTooOld() throws Exception {
        // Both versions sit below the images (SBI 5 under 7, AAI 25 under 27). This holds the TK88
        // update back and raises checkTK88UpdateFlag instead, a flag that boot clears before the
        // next test.
        PosDriver.chip.sbiVersion = 5;
        PosDriver.chip.aaiVersion = 25;
        newerImages();
        sp().checkUpdateSBI();
        sp().checkUpdateAAI();
        assertFalse(sp().checkUpdateTK88());
        assertTrue(sp().checkTK88UpdateFlag());
        assertFalse(sp().setSpFirmwareFlag(1));
    }

    @Test
    public void firmwareCheckFlag() {
        assertTrue(sp().getSpFirmwareFlag());
        assertTrue(sp().setSpFirmwareFlag(1));
        assertFalse(sp().getSpFirmwareFlag());
    }

    @Test
    public void kekProvisioning() {
        // Alias 7 exists before the call, yet only three aliases remain after it, because the
        // chip's 0xA31A command clears the whole map.
        PosDriver.chip.aliases.put(7, "old");
        sp().updateKEK();
        assertArrayEquals(new byte[16], PosDriver.chip.keys.get(100));
        assertEquals(3, PosDriver.chip.keys.size());
        assertEquals("partnerc-partnerb", PosDriver.chip.aliases.get(103));
        assertEquals(3, PosDriver.chip.aliases.size());
    }

    @Test
    public void certificateCheck() {
        SystemProperties.set("ro.hics.acquirer.version", PosDriver.chip.acquirer);
        assertTrue(sp().checkCertificate());
        SystemProperties.set("ro.hics.acquirer.version", "OTHER001");
        assertFalse(sp().checkCertificate());
    }

    @Test
    public void rebootDecisionFollowsTheInstallFlag() {
        // Only the chip's installFlag changes between the two calls, and it alone decides whether
        // a reboot is counted.
        sp().whetherNeedRebootToInstall3rdApk();
        assertEquals(0, reboots());
        PosDriver.chip.installFlag = true;
        sp().whetherNeedRebootToInstall3rdApk();
        assertEquals(1, reboots());
    }

    @Test
    public void framedExchange() {
        byte[] out = new byte[256];
        // oldPacketComm wraps the request in a frame on the SP comm port. The unwrapped reply is
        // the same status and run-state byte that the packet call gives.
        assertEquals(5, sp().oldPacketComm((byte) 0, (byte) 0x09, (byte) 0x2F, null, 0, out, 1000));
        assertEquals(0x02, out[4]);
        assertEquals(0, sp().oldPacketComm((byte) 0, (byte) 0x0A, (byte) 0xFF, null, 0, out, 1000));
    }

    @Test
    public void framedExchangeChecksCrcAndLength() {
        // On this line the last byte of a reply's body, and the length of a 00 06 reply, arrive changed.
        host(new PosService(app) {
            private byte sub;

            @Override
            public int WriteSpCommPort(byte[] value, int length) {
                // value[4] of a request frame is the sub-command, which follows STX, the two
                // length bytes and the main command.
                sub = value[4];
                return super.WriteSpCommPort(value, length);
            }

            @Override
            public int ReadSpCommPort(byte[] value, int length) {
                int n = super.ReadSpCommPort(value, length);
                // A 3-byte read is the reply header (STX and length); for sub-command 0x06, whose
                // reply length is 8, the low length byte becomes 4. Any longer read has the low
                // bit of its last byte flipped, and on a body read that byte belongs to the CRC32
                // trailer.
                if (n == 3 && sub == 0x06) {
                    value[2] = 4;
                } else if (n > 3) {
                    value[n - 1] ^= 1;
                }
                return n;
            }
        });
        byte[] out = new byte[256];
        assertEquals(-113, sp().oldPacketComm((byte) 0, (byte) 0x09, (byte) 0x2F, null, 0, out, 1000));
        assertEquals(-117, sp().oldPacketComm((byte) 0, (byte) 0x06, (byte) 0x2F, new byte[4], 4, out, 1000));
    }

    @Test
    public void spVersionIsUnknownOnAnErrorStatus() {
        // On this line the SP answers the firmware query with the status 00 01 00 00.
        host(new PosService(app) {
            @Override
            public int packetComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) {
                int n = super.packetComm(mainCmd, subCmd, indicator, inData, inDataLen, outData, timeout);
                outData[1] = 0x01;
                return n;
            }
        });
        assertEquals("unknown", sp().getSPVersion());
    }

    @Test
    public void updateSendsTheWholeImageWhenTheSignatureRunsOutFirst() throws Exception {
        image("xip_sbi.sign.bin", 0x12, 7, true); // 300 signature bytes
        // The image is overwritten with 300000 zero bytes while its signature stays at 300 bytes,
        // so the signature runs out long before the image does.
        try (FileOutputStream out = new FileOutputStream(SpUpdateBase.spFilesPath + "xip_sbi.sign.bin")) {
            out.write(new byte[300000]);
        }
        int[] carried = new int[3]; // image bytes, signature blocks, signature bytes
        host(new PosService(app) {
            @Override
            public int updateSpPacketComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) {
                // The first data byte is the update step (0x01 start, 0x02 more image, 0x03
                // signature, 0x04 finish). Each block has a 4-byte header, so inDataLen minus 4 is
                // the payload.
                if (inData[0] == 0x03) {
                    carried[1]++;
                    carried[2] += inDataLen - 4;
                } else if (inData[0] == 0x01 || inData[0] == 0x02) {
                    carried[0] += inDataLen - 4;
                }
                return super.updateSpPacketComm(mainCmd, subCmd, indicator, inData, inDataLen, outData, timeout);
            }
        });
        assertEquals(44, sp().update_sbi());
        assertArrayEquals(new int[] {300000, 2, 300}, carried);
    }

    @Test
    public void framedRequestGoesOutWholeOverShortWrites() {
        // On this line the SP comm port takes at most 64 bytes a write.
        host(new PosService(app) {
            @Override
            public int WriteSpCommPort(byte[] value, int length) {
                // Passing the capped length on makes the driver report a short write, so
                // oldPacketComm has to keep writing the remainder.
                return super.WriteSpCommPort(value, Math.min(length, 64));
            }
        });
        byte[] out = new byte[256];
        // 100 data bytes plus framing exceed 64, so the frame takes several writes. The chip joins
        // the pieces and, for code 0, answers the TK88 version, 8 bytes in all.
        assertEquals(8, sp().oldPacketComm((byte) 0, (byte) 0x0C, (byte) 0x2F, new byte[100], 100, out, 1000));
    }
}
