/*
 * Starts each test from a machine where every lock-screen check passes. It then breaks one SpChip
 * field or system property at a time and restores it before the next, so each assertion isolates a
 * single check.
 */
package cn.com.melvono.pos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;

public class SpSecurManagerTest extends PosTestBase {
    private SpChip chip;

    @Before
    public void machine() {
        chip = PosDriver.chip;
        SystemProperties.set("ro.stable.sys.msnno", "MSN00000000000A1"); // needs the orgcode and key checks
        // The property must match the chip's acquirer for the certificate check to pass; the chip
        // acquirer OTHER001 below makes it fail.
        SystemProperties.set("ro.hics.acquirer.version", chip.acquirer);
    }

    private boolean lockScreen() {
        return SpSecurManager.getInstance(context, pos).needInLockScreen();
    }

    @Test
    public void noLockScreenWhenEveryCheckPasses() {
        assertFalse(lockScreen());
    }

    @Test
    public void lockScreenStaysOnWhenAnyCheckFails() {
        chip.secure = false;
        assertTrue(lockScreen());
        chip.secure = true;
        chip.factoryStep = 0x33;
        assertTrue(lockScreen());
        chip.factoryStep = 0x34;
        chip.keyCheck = false;
        assertTrue(lockScreen());
        chip.keyCheck = true;
        chip.acquirer = "OTHER001";
        assertTrue(lockScreen());
        chip.acquirer = "ACQ00001";
        assertFalse(lockScreen());
        SystemProperties.set("ro.stable.sys.msnno", "");
        assertTrue(lockScreen());
        SystemProperties.set("ro.stable.sys.msnno", "MSN0A1");
        assertTrue(lockScreen());
    }

    @Test
    public void spInSbiIsBootedIntoAaiOrKeepsTheLockScreen() {
        // In SBI with an AAI present, the chip's boot command switches runState to 0x02. That
        // change is why runState is set again before the second case.
        chip.runState = 0x01;
        assertFalse(lockScreen());
        chip.runState = 0x01;
        chip.aaiVersion = 0; // no AAI to boot
        assertTrue(lockScreen());
    }
}
