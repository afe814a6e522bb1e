/*
 * Checks CircleQueue's ordering, wrap-around and overwrite rules, the bit numbering of
 * ByteBits.isHighBit, and that MultiWindowGlobal leaves windows as they are.
 */
package cn.com.melvono.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.android.multiwindow.core.MultiWindowGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void circleQueueAddsAndTakesInOrder() {
        // With capacity 8, getQueue() returns the whole backing array, stored bytes first and
        // zeros after. Reads take at most the length asked for and return 0 once the queue is
        // empty.
        CircleQueue queue = new CircleQueue(8);
        queue.add(new byte[] {1, 2, 3}, 3);
        assertEquals(3, queue.size());
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, queue.getQueue());
        byte[] got = new byte[5];
        assertEquals(2, queue.getQueue(got, 2));
        assertEquals(1, queue.getQueue(got, 5));
        assertEquals(3, got[0]);
        assertTrue(queue.isEmpty());
        assertEquals(0, queue.getQueue(got, 5));
        queue.add(new byte[] {4}, 1);
        // clear() drops the byte just added, bringing size back to 0.
        queue.clear();
        assertEquals(0, queue.size());
    }

    @Test
    public void circleQueueCountsFromHeadAfterPartialReadsAndWrap() {
        // Capacity 4 trace: after adding 1,2,3 and taking 2, only 3 remains. Adding 4,5 wraps past
        // the end, yet size is 3 and getQueue() lists 3,4,5 from the head.
        CircleQueue queue = new CircleQueue(4);
        queue.add(new byte[] {1, 2, 3}, 3);
        byte[] got = new byte[5];
        queue.getQueue(got, 2);
        assertEquals(1, queue.size());
        queue.add(new byte[] {4, 5}, 2);
        assertEquals(3, queue.size());
        assertArrayEquals(new byte[] {3, 4, 5, 0}, queue.getQueue());
        assertEquals(3, queue.getQueue(got, 5));
        assertArrayEquals(new byte[] {3, 4, 5}, Arrays.copyOf(got, 3));
        // Second wrap: 1,2,3 are added, two are taken and 4 is added. That leaves 3 and 4, so the
        // read returns 2 and empties the queue.
        queue.add(new byte[] {1, 2, 3}, 3);
        queue.getQueue(got, 2);
        queue.add(new byte[] {4}, 1);
        assertEquals(2, queue.getQueue(got, 5));
        assertEquals(0, queue.size());
    }

    @Test
    public void fullCircleQueueOverwritesTheOldest() {
        // Adding to a full queue drops the oldest byte rather than refusing: 1 goes, size stays 4,
        // and after draining the queue is no longer full.
        CircleQueue queue = new CircleQueue(4);
        queue.add(new byte[] {1, 2, 3, 4}, 4);
        assertTrue(queue.isFull());
        queue.add(new byte[] {5}, 1);
        assertEquals(4, queue.size());
        assertArrayEquals(new byte[] {2, 3, 4, 5}, queue.getQueue());
        byte[] got = new byte[8];
        assertEquals(4, queue.getQueue(got, 8));
        assertArrayEquals(new byte[] {2, 3, 4, 5}, Arrays.copyOf(got, 4));
        assertFalse(queue.isFull());
    }

    @Test
    public void isHighBitCountsFromOne() {
        // Bits count from 1 at the least significant end: 0x01 has bit 1, 0x80 has bit 8, and
        // position 0 is never high, even in 0xFF.
        assertTrue(ByteBits.isHighBit((byte) 0x01, 1));
        assertTrue(ByteBits.isHighBit((byte) 0x80, 8));
        assertFalse(ByteBits.isHighBit((byte) 0x7F, 8));
        assertFalse(ByteBits.isHighBit((byte) 0xFF, 0));
    }

    @Test
    public void multiWindowHookLeavesWindowsAsTheyAre() {
        // With a null argument, addView adds nothing to either list, and updateViewLayout returns
        // the same params object.
        MultiWindowGlobal global = new MultiWindowGlobal(null);
        View view = new View(RuntimeEnvironment.getApplication());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        ArrayList<WindowManager.LayoutParams> allParams = new ArrayList<>();
        ArrayList<View> views = new ArrayList<>();
        global.addView(view, params, null, null, null, allParams, views);
        assertTrue(allParams.isEmpty() && views.isEmpty());
        assertSame(params, global.updateViewLayout(view, params, allParams, 0));
    }
}
