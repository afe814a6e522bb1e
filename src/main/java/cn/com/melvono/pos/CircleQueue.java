/*
 * Fixed-capacity byte ring buffer: add appends bytes and overwrites the oldest once full, while
 * the two getQueue methods copy the contents in arrival order or drain them into a caller's array.
 * head marks the oldest byte and tail the newest, and every emptiness, fullness and size test
 * reads this pair. add, size and both getQueue methods lock on the instance, while isEmpty, isFull
 * and clear do not.
 */
package cn.com.melvono.pos;

import java.util.Arrays;

public class CircleQueue {
    public byte[] elementData;
    public int head = 0;
    public int tail = 0;
    private final int DEFAULT_SIZE = 1000;
    public int capacity;
    private static final String TAG = "queue";

    public CircleQueue() {
        capacity = DEFAULT_SIZE;
        elementData = new byte[capacity];
    }

    public CircleQueue(int initSize) {
        capacity = initSize;
        elementData = new byte[capacity];
    }

    /**
     * Each byte goes to slot 0 when the queue is empty, over the oldest byte when it is full (head
     * and tail both step forward and wrap), or just after tail otherwise; length must not exceed
     * byData.length.
     */
    public synchronized void add(byte[] byData, int length) {
        byte data = 0;
        for (int i = 0; i < length; i++) {
            data = byData[i];
            if (isEmpty()) {
                elementData[0] = data;
            } else if (isFull()) {
                elementData[head] = data;
                head++;
                tail++;
                head = head == capacity ? 0 : head;
                tail = tail == capacity ? 0 : tail;
            } else {
                // At the last slot tail becomes -1 so the write lands in slot 0; e.g. capacity 4,
                // head 2, tail 3 writes slot 0 and leaves tail 0, holding slots 2, 3 and 0.
                tail = (tail + 1) == capacity ? -1 : tail;
                elementData[tail + 1] = data;
                tail++;
            }
        }
    }

    public boolean isEmpty() {
        boolean ret = false;
        // Slot 0 must also be zero because the first add writes there without moving either index;
        // clear() zeroes the array so a cleared queue meets this test.
        if (tail == head && tail == 0 && elementData[tail] == 0) {
            ret = true;
        }
        return ret;
    }

    public boolean isFull() {
        boolean ret = false;
        // Full when tail sits just behind head, or at the last slot while head is 0.
        if ((head != 0 && head - tail == 1)
            || (head == 0 && tail == capacity - 1)) {
            ret = true;
        }
        return ret;
    }

    public boolean tailFull() {
        boolean ret = false;
        if ((head != 0 && tail == capacity)
            || (head == 0 && tail == capacity - 1)) {
            ret = true;
        }
        return ret;
    }

    public synchronized int size() {
        if (isEmpty()) {
            return 0;
        } else if (isFull()) {
            return capacity;
        } else {
            // Example: capacity 5, head 3, tail 1 gives (1-3+5)%5+1 = 4 bytes, in slots 3, 4, 0
            // and 1.
            return (tail - head + capacity) % capacity + 1;
        }
    }

    public void clear() {
        Arrays.fill(elementData, (byte)0);
        head = 0;
        tail = 0;
    }

    /**
     * Returns a new capacity-sized array with the bytes from head onward, zero-padded after them;
     * head and tail are not changed.
     */
    public synchronized byte[] getQueue() {
        byte[] elementDataSort = new byte[capacity];
        byte[] elementDataCopy = elementData.clone();
        if (isEmpty()) {
            // nothing queued, return the zero-filled buffer
        } else if (isFull()) {
            // Copies from head to the end of the buffer, then wraps to 0 and stops at the old
            // head, covering all capacity bytes.
            int indexMax = capacity;
            int i = head;
            int indexSort = 0;
            while (i < indexMax) {
                elementDataSort[indexSort] = elementDataCopy[i];
                i++;
                indexSort++;
                if (i == capacity) {
                    i = 0;
                    indexMax = head;
                }
            }
        } else {
            ALOG.d(TAG,"getQueue = " + tail);

            for (int i = 0; i < size(); i++) {
                elementDataSort[i] = elementDataCopy[(head + i) % capacity];
            }
        }
        return elementDataSort;
    }

    /**
     * Moves up to length bytes, oldest first, into mByte and advances head past them, returning
     * the count moved. Bytes come from a clone, so the clear() after the last one cannot alter
     * them.
     */
    synchronized public int getQueue(byte[] mByte, int length) {
        int ret = 0;
        byte[] elementDataCopy = elementData.clone();
        if (isEmpty()) {

        } else if (isFull()) {
            int indexMax = length;
            int i = head;
            int indexSort = 0;
            for (int j = 0; j < length; j++) {
                ret = (j+1);
                mByte[indexSort] = elementDataCopy[head];
                indexSort++;
                head++;
                if (head == capacity) {
                    head = 0;
                }
                // Coming back to the starting head means all capacity bytes were read, so the
                // queue is reset to empty.
                if (head == i) {
                    clear();
                    break;
                }
            }
        } else {
            int count = size();
            for (int i = 0; i < length; i++) {
                if (i >= count) {
                    break;
                } else {
                    ret = (i+1);
                }
                mByte[i] = elementDataCopy[head];
                head++;
                if (head == capacity) {
                    head = 0;
                }
                // head one past tail means the last stored byte was just taken; after clear() the
                // next iteration stops because i reaches count.
                if (head == (tail+1) % capacity) {
                    clear();
                }
            }
        }
        return ret;
    }
}
