/*
 * Routes each IPosManager call to PosDriver by a device name: "sp", "scanbar", or a prefix such as
 * "uart" joined to the caller's id. Printer, cash box, board number and print settings live in
 * PosDriver's static fields, so every instance shares them. The PIN handoff has three steps:
 * Ped_GetPin clears the stored result and starts the keyboard activity, setPedPinResult stores its
 * outcome, and getPedPinResult copies it out. All three touch the result under this object's lock.
 * Once StartUart1RecvThread runs, a background thread drains UART 1 into a queue, and
 * ReadUartPort(1) serves callers from that queue until StopUart1RecvThread.
 */
package cn.com.melvono.pos;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

import hisense.pos.Ped;

/**
 * The "pos" system service. It drives the hardware through PosDriver, keeps the PIN result, runs
 * the UART1 receive thread and, in systemReady(), the SP firmware check.
 */
public class PosService implements IPosManager {
    private static final String TAG = "PosService";
    private static final String SP = PosDriver.SP;
    private static final String SCAN_BAR = "scanbar";

    /**
     * Action of the PIN keyboard that Ped_GetPin starts; the extras carry the request.
     */
    public static final String ACTION_GET_PIN = "cn.com.melvono.pos.action.GET_PIN";

    /**
     * getPedPinResult's code while the PIN keyboard has not reported yet.
     */
    public static final int PED_PIN_PENDING = 1;

    /**
     * systemReady passes this to SpUpdateBase, and Ped_GetPin uses it to start the keyboard
     * activity.
     */
    private final Context mContext;
    /**
     * Written by Ped_GetPin, setPedPinResult and cancelPedPin and read by getPedPinResult, always
     * under the object lock.
     */
    private int mPinResult = PED_PIN_PENDING;
    /**
     * Starts empty, so a getPedPinResult before any result copies nothing and leaves the caller's
     * buffer as it was.
     */
    private byte[] mPinData = new byte[0];
    /**
     * Filled by the uart1-recv thread and drained by ReadUartPort(1). It is cleared on each start
     * so bytes from an earlier run are not served.
     */
    private final CircleQueue mUart1Queue = new CircleQueue();
    private Thread mUart1Thread;
    /**
     * Volatile because the receive thread polls it without the lock while StopUart1RecvThread
     * clears it from another thread; ReadUartPort also reads it unlocked.
     */
    private volatile boolean mUart1Running = false;

    public PosService(Context context) {
        mContext = context;
        // The SP port is open from construction, before systemReady hands this object to
        // SpUpdateBase; the return code is not checked.
        OpenSpCommPort();
    }

    /**
     * Called by the host at boot: checks the SP images and updates those that are older.
     */
    public void systemReady() {
        // Each image is checked and updated on its own, in the order SBI, AAI, font library, TK88.
        // The flag is set to 1 after all four, and only when it was true on entry. The reboot
        // check runs in every case.
        SpUpdateBase spUpdate = SpUpdateBase.getInstance(mContext, this);
        if (spUpdate.getSpFirmwareFlag()) {
            if (spUpdate.checkUpdateSBI()) {
                spUpdate.update_sbi();
            }
            if (spUpdate.checkUpdateAAI()) {
                spUpdate.update_aai();
            }
            if (spUpdate.checkUpdateFontLib()) {
                spUpdate.update_fontlib();
            }
            if (spUpdate.checkUpdateTK88()) {
                spUpdate.update_tk88();
            }
            spUpdate.setSpFirmwareFlag(1);
        }
        spUpdate.whetherNeedRebootToInstall3rdApk();
    }

    public int OpenSpCommPort() {
        return PosDriver.open(SP);
    }

    public void CloseSpCommPort() {
        PosDriver.close(SP);
    }

    public int SetSpCommPortParams(byte[] buffer, int buffLen) {
        return PosDriver.setParams(SP, buffer, buffLen);
    }

    public int GetSpCommPortParams(byte[] params) {
        return PosDriver.getParams(SP, params);
    }

    public int ReadSpCommPort(byte[] value, int length) {
        return PosDriver.read(SP, value, length);
    }

    public int WriteSpCommPort(byte[] value, int length) {
        return PosDriver.write(SP, value, length);
    }

    public void FlushSpCommPort() {
        PosDriver.flush(SP);
    }

    //printer
    public boolean OpenPrinter() {
        // Opening the printer only sets the shared flag and touches no device; the tests expect a
        // print before this call to return -1.
        PosDriver.printerOpen = true;
        return true;
    }

    public boolean ClosePrinter() {
        PosDriver.printerOpen = false;
        return true;
    }

    public int CharLinePrint(byte[] bufferChu, int buffLenWei, int buffLenGo) {
        // Both print calls hand PosDriver.print the buffer with buffLenWei as the length to print.
        return PosDriver.print(bufferChu, buffLenWei);
    }

    public boolean GetPrintParams(byte[] status) {
        // Copies the shorter of the two lengths: with 2 stored bytes and a 4-byte status, only
        // status[0] and status[1] change.
        System.arraycopy(PosDriver.printParams, 0, status, 0, Math.min(status.length, PosDriver.printParams.length));
        return true;
    }

    public int SetPrintVoltage(String delayTime) {
        PosDriver.printVoltage = delayTime;
        return 0;
    }

    public boolean SetPrintParams(byte[] data, int length) {
        // Arrays.copyOf keeps the first length bytes, pads with zeros when length exceeds
        // data.length, and throws on a negative length. Because it is a copy, later changes to
        // data do not reach the stored params.
        PosDriver.printParams = Arrays.copyOf(data, length);
        return true;
    }

    public int DataLinePrint(byte[] bufferChu, int buffLenWei) {
        return PosDriver.print(bufferChu, buffLenWei);
    }

    public boolean OpenPosScanBar() {
        // The driver reports success as 0, which becomes true here; ClosePosScanBar returns true
        // whatever the driver does.
        return PosDriver.open(SCAN_BAR) == 0;
    }

    public boolean ClosePosScanBar() {
        PosDriver.close(SCAN_BAR);
        return true;
    }

    public int SetPosScanBarParams(byte[] buffer, int buffLen) {
        return PosDriver.setParams(SCAN_BAR, buffer, buffLen);
    }

    public int GetPosScanBarParams(byte[] params) {
        return PosDriver.getParams(SCAN_BAR, params);
    }

    public int ReadPosScanBar(byte[] value, int length) {
        return PosDriver.read(SCAN_BAR, value, length);
    }

    public int WritePosScanBar(byte[] value, int length) {
        return PosDriver.write(SCAN_BAR, value, length);
    }

    //general uart port interface
    public int OpenUartPort(int uartId) {
        // The device name is the prefix plus the id, so uartId 2 names "uart2". The same scheme
        // gives names such as "usbtty0" and "spi1" below.
        return PosDriver.open("uart" + uartId);
    }

    public void CloseUartPort(int uartId) {
        PosDriver.close("uart" + uartId);
    }

    public int SetUartPortParams(int uartId, byte[] buffer, int buffLen) {
        return PosDriver.setParams("uart" + uartId, buffer, buffLen);
    }

    public int ReadUartPort(int uartId, byte[] value, int length) {
        // While the receive thread owns UART 1, reading the port here as well would split the
        // incoming bytes between two readers. Callers therefore get only what the thread has
        // queued, which may be 0 bytes.
        if (uartId == 1 && mUart1Running) {
            return mUart1Queue.getQueue(value, length);
        }
        return PosDriver.read("uart" + uartId, value, length);
    }

    public int WriteUartPort(int uartId, byte[] value, int length) {
        return PosDriver.write("uart" + uartId, value, length);
    }

    public int TcdrainUartPort(int uartId) {
        return PosDriver.tcdrain("uart" + uartId);
    }

    public int FlushUartPort(int uartId) {
        return PosDriver.flush("uart" + uartId);
    }

    //usbtty interface
    public int OpenUsbTtyPort(int usbttyId) {
        return PosDriver.open("usbtty" + usbttyId);
    }

    public void CloseUsbTtyPort(int usbttyId) {
        PosDriver.close("usbtty" + usbttyId);
    }

    public int SetUsbTtyPortParams(int usbttyId, byte[] buffer, int buffLen) {
        return PosDriver.setParams("usbtty" + usbttyId, buffer, buffLen);
    }

    public int ReadUsbTtyPort(int usbttyId, byte[] value, int length) {
        return PosDriver.read("usbtty" + usbttyId, value, length);
    }

    public int WriteUsbTtyPort(int usbttyId, byte[] value, int length) {
        return PosDriver.write("usbtty" + usbttyId, value, length);
    }

    public int TcdrainUsbTtyPort(int usbttyId) {
        return PosDriver.tcdrain("usbtty" + usbttyId);
    }

    public int FlushUsbTtyPort(int usbttyId) {
        return PosDriver.flush("usbtty" + usbttyId);
    }

    //spi interface
    public int OpenSpiCommPort(int spiId) {
        return PosDriver.open("spi" + spiId);
    }

    public void CloseSpiCommPort(int spiId) {
        PosDriver.close("spi" + spiId);
    }

    public int ReadSpiCommPort(int spiId, byte[] value, int length) {
        return PosDriver.read("spi" + spiId, value, length);
    }

    public int WriteSpiCommPort(int spiId, byte[] value, int length) {
        return PosDriver.write("spi" + spiId, value, length);
    }

    //HI98: month is 1-12
    public void setHI98Time(int year, int month, int date, int hourOfDay, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the fields that set() does not touch, chiefly milliseconds, so the same
        // arguments always give the same instant.
        c.clear();
        // Calendar months count from 0, so a month of 3 becomes index 2, Calendar.MARCH. The
        // instant is taken in the default time zone.
        c.set(year, month - 1, date, hourOfDay, minute, second);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
    }

    //Pin: the PIN keyboard computes the block with Ped.PedPin and reports it with setPedPinResult
    public void Ped_GetPin(String pedType, boolean byPassPin, int keyMode, String Title, String AMNT, byte flagPrompt,
            byte[] pszPAN, byte[] pnData, byte ucMinPINLen, byte ucMaxPINLen, int usTimeOut, byte ucKeyIndex, byte ucDesType) {
        synchronized (this) {
            // Resetting before the keyboard starts stops a getPedPinResult for this request from
            // returning the previous request's code or block.
            mPinResult = PED_PIN_PENDING;
            mPinData = new byte[0];
        }
        Intent intent = new Intent(ACTION_GET_PIN);
        // Needed because mContext is not known to be an Activity, and starting an activity from
        // any other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every argument travels as an extra under its own parameter name; pnData may be null, as
        // it is in the tests.
        intent.putExtra("pedType", pedType);
        intent.putExtra("byPassPin", byPassPin);
        intent.putExtra("keyMode", keyMode);
        intent.putExtra("Title", Title);
        intent.putExtra("AMNT", AMNT);
        intent.putExtra("flagPrompt", flagPrompt);
        intent.putExtra("pszPAN", pszPAN);
        intent.putExtra("pnData", pnData);
        intent.putExtra("ucMinPINLen", ucMinPINLen);
        intent.putExtra("ucMaxPINLen", ucMaxPINLen);
        intent.putExtra("usTimeOut", usTimeOut);
        intent.putExtra("ucKeyIndex", ucKeyIndex);
        intent.putExtra("ucDesType", ucDesType);
        mContext.startActivity(intent);
    }

    public synchronized void setPedPinResult(int result, byte[] psPinData) {
        mPinResult = result;
        // The clone keeps later changes to the caller's array out of the stored block; a null
        // psPinData throws NullPointerException.
        mPinData = psPinData.clone();
    }

    public synchronized int getPedPinResult(byte[] mByte) {
        // Copies at most mByte.length bytes and returns the code even while it is still
        // PED_PIN_PENDING, so callers poll until it changes.
        System.arraycopy(mPinData, 0, mByte, 0, Math.min(mByte.length, mPinData.length));
        return mPinResult;
    }

    public synchronized void cancelPedPin() {
        // Only the code changes. A block stored by an earlier setPedPinResult stays and is still
        // copied out by getPedPinResult.
        mPinResult = Ped.PED_CANCEL_ERROR;
    }

    public int doCommand(String text) {
        try {
            // The text runs through sh -c with the service's own standard streams, and waitFor
            // blocks until the shell exits, then returns its exit status: "exit 3" gives 3.
            return new ProcessBuilder("sh", "-c", text).inheritIO().start().waitFor();
        } catch (Exception e) {
            Log.d(TAG, "doCommand: " + e);
            return -1;
        }
    }

    public int UpdateBoardNo(String text) {
        PosDriver.boardNo = text;
        return 0;
    }

    public String ReadMsnNo() {
        // SystemProperties.get returns an empty string when the property is unset.
        return SystemProperties.get("ro.stable.sys.msnno");
    }

    public int OpenCashBox(int delayTime) {
        // Only sets the shared flag, which GetCashBoxStatus then reports as 1; nothing in this
        // class sets it back to false.
        PosDriver.cashBoxOpen = true;
        return 0;
    }

    public int GetCashBoxStatus() {
        return PosDriver.cashBoxOpen ? 1 : 0;
    }

    public synchronized int StartUart1RecvThread() {
        // A second start while the thread is running returns 0 without creating another thread.
        if (mUart1Running) {
            return 0;
        }
        // The queue is cleared and the flag raised before the thread starts, so the thread's first
        // loop test sees true.
        mUart1Queue.clear();
        mUart1Running = true;
        mUart1Thread = new Thread(() -> {
            byte[] buff = new byte[256];
            while (mUart1Running) {
                // The 256-byte buffer is reused for every read; only the first n bytes are handed
                // to the queue.
                int n = PosDriver.read("uart1", buff, buff.length);
                if (n > 0) {
                    mUart1Queue.add(buff, n);
                } else {
                    // Zero or negative results, including a port that is not open, just wait 10
                    // ms, so the loop neither spins nor stops on errors; only mUart1Running ends
                    // it.
                    SystemClock.sleep(10);
                }
            }
        }, "uart1-recv");
        mUart1Thread.start();
        return 0;
    }

    public synchronized int StopUart1RecvThread() {
        // Clearing the flag first lets the loop exit after its current read or sleep, and join
        // waits for that. Once this returns, no queued add can race a later direct read.
        mUart1Running = false;
        if (mUart1Thread != null) {
            try {
                mUart1Thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status. The thread field is still cleared, so a later
                // start creates a fresh thread.
                Thread.currentThread().interrupt();
            }
            mUart1Thread = null;
        }
        return 0;
    }

    public int WriteSNtoEmmc(byte[] value, int length) {
        // Each eMMC area is addressed by a name: "sn", "mac", "devsn:" plus the port, or "pr" plus
        // the type. Types 1 and 2 are therefore kept apart as "pr1" and "pr2".
        return PosDriver.writeArea("sn", value, length);
    }

    public int ReadSNFromEmmc(byte[] value, int length) {
        return PosDriver.readArea("sn", value, length);
    }

    public int WriteMACtoEmmc(byte[] value, int length) {
        return PosDriver.writeArea("mac", value, length);
    }

    public int ReadMACFromEmmc(byte[] value, int length) {
        return PosDriver.readArea("mac", value, length);
    }

    public int WriteDevSNPort(String port, byte[] value, int length) {
        return PosDriver.writeArea("devsn:" + port, value, length);
    }

    public int ReadDevSNPort(String port, byte[] value, int length) {
        return PosDriver.readArea("devsn:" + port, value, length);
    }

    public int WritePRtoEmmc(byte[] value, int length, int type) {
        return PosDriver.writeArea("pr" + type, value, length);
    }

    public int ReadPRFromEmmc(byte[] value, int length, int type) {
        return PosDriver.readArea("pr" + type, value, length);
    }

    public int packetComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) {
        // packetComm and updateSpPacketComm forward the same arguments to PosDriver.spPacket and
        // return its result.
        return PosDriver.spPacket(mainCmd, subCmd, indicator, inData, inDataLen, outData);
    }

    public void setSpUpdateEnable(boolean bEnable) {
        PosDriver.spUpdateEnable = bEnable;
    }

    public int updateSpPacketComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) {
        return PosDriver.spPacket(mainCmd, subCmd, indicator, inData, inDataLen, outData);
    }
}
