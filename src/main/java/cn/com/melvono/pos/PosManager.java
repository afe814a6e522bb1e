/*
 * Wraps an IPosManager service, passing each call straight through with its arguments unchanged
 * and returning the service's result, while any RemoteException reaches the caller. The methods
 * fall into groups named for a serial port with no id, the printer, a scan bar, uart, usbtty and
 * spi ports addressed by an integer id, PIN entry, a cash box, and stored identifiers. packetComm
 * is the route SpSecurManager uses to send main and sub command bytes with an indicator and read
 * back a reply whose first four bytes hold a status word.
 */
package cn.com.melvono.pos;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class PosManager {
    private final Context mContext;
    private final IPosManager mService;

    /**
     * DEBUG gates only the constructor's log line; the log in getPedPinResult is written
     * regardless.
     */
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_TAG = true;
    private static final boolean DEBUG_SP = true;
    private static final boolean DEBUG_PIN = false;
    private static final boolean DEBUG_HI98 = false;
    private static final String TAG = "111";
    private static final String LOG_TAG = "PosManager -> ";

    /**
     * Values for the indicator argument of packetComm and updateSpPacketComm; 0x8F and 0xFF exceed
     * 127 and need a byte cast, so they hold -113 and -1. SpSecurManager keeps private copies with
     * the same values.
     */
    public static final byte INDCATOR_REQUEST = 0x2F;
    public static final byte INDCATOR_REPONSE = (byte) 0x8F;
    public static final byte INDCATOR_BROADCAST = (byte) 0xFF;

    /**
     * Every later call goes to the service stored here, so it must not be null.
     */
    public PosManager(Context context, IPosManager service) {
        if (DEBUG) {
            Log.d(TAG, LOG_TAG + "PosManager");
        }
        mContext = context;
        mService = service;
    }

    /**
     * The serial-port methods take no id; buffers and lengths are forwarded without any check of
     * length against the array.
     */
    public int OpenSpCommPort() throws RemoteException {
        return mService.OpenSpCommPort();
    }

    public void CloseSpCommPort() throws RemoteException {
        mService.CloseSpCommPort();
    }

    public int SetSpCommPortParams(byte[]buffer, int buffLen) throws RemoteException {
        return mService.SetSpCommPortParams(buffer, buffLen);
    }

    public int GetSpCommPortParams(byte[]params) throws RemoteException {
        return mService.GetSpCommPortParams(params);
    }

    public int ReadSpCommPort(byte[]value, int length) throws RemoteException {
        return mService.ReadSpCommPort(value, length);
    }

    public int WriteSpCommPort(byte[]value, int length) throws RemoteException {
        return mService.WriteSpCommPort(value, length);
    }

    public void FlushSpCommPort() throws RemoteException {
        mService.FlushSpCommPort();
    }

    //printer
    public boolean OpenPrinter() throws RemoteException {
        return mService.OpenPrinter();
    }

    public boolean ClosePrinter() throws RemoteException {
        return mService.ClosePrinter();
    }

    /**
     * Both lengths are forwarded as given; nothing here relates either of them to the size of
     * bufferChu.
     */
    public int CharLinePrint(byte[] bufferChu, int buffLenWei,int buffLenGo) throws RemoteException {
        return mService.CharLinePrint(bufferChu, buffLenWei, buffLenGo);
    }

    public boolean GetPrintParams(byte[] status) throws RemoteException {
        return mService.GetPrintParams(status);
    }

    /**
     * The value is passed as a String and not parsed or checked here.
     */
    public int SetPrintVoltage(String delayTime) throws RemoteException {
        return mService.SetPrintVoltage(delayTime);
    }

    /**
     * data and length are forwarded together; length is not compared with data.length here.
     */
    public boolean SetPrintParams(byte[]data, int length) throws RemoteException {
        return mService.SetPrintParams(data,length);
    }

    public int DataLinePrint(byte[] bufferChu, int buffLenWei) throws RemoteException {
        return mService.DataLinePrint(bufferChu, buffLenWei);
    }


    public boolean OpenPosScanBar() throws RemoteException {
        return mService.OpenPosScanBar();
    }

    public boolean ClosePosScanBar() throws RemoteException {
        return mService.ClosePosScanBar();
    }

    public int SetPosScanBarParams(byte[]buffer, int buffLen) throws RemoteException {
        return mService.SetPosScanBarParams(buffer, buffLen);
    }

    public int GetPosScanBarParams(byte[]params) throws RemoteException {
        return mService.GetPosScanBarParams(params);
    }

    public int ReadPosScanBar(byte[]value, int length) throws RemoteException {
        return mService.ReadPosScanBar(value, length);
    }

    public int WritePosScanBar(byte[]value, int length) throws RemoteException {
        return mService.WritePosScanBar(value, length);
    }

    //general uart port interface
    public int OpenUartPort(int uartId) throws RemoteException {
        return mService.OpenUartPort(uartId);
    }

    public void CloseUartPort(int uartId) throws RemoteException {
        mService.CloseUartPort(uartId);
    }

    public int SetUartPortParams(int uartId, byte[]buffer, int buffLen) throws RemoteException {
        return mService.SetUartPortParams(uartId, buffer, buffLen);
    }

    public int ReadUartPort(int uartId, byte[]value, int length) throws RemoteException {
        return mService.ReadUartPort(uartId, value, length);
    }

    public int WriteUartPort(int uartId, byte[]value, int length) throws RemoteException {
        return mService.WriteUartPort(uartId, value, length);
    }

    public int TcdrainUartPort(int uartId) throws RemoteException {
        return mService.TcdrainUartPort(uartId);
    }

    public int FlushUartPort(int uartId) throws RemoteException {
        return mService.FlushUartPort(uartId);
    }

    //usbtty interface
    public int OpenUsbTtyPort(int usbttyId) throws RemoteException {
        return mService.OpenUsbTtyPort(usbttyId);
    }

    public void CloseUsbTtyPort(int usbttyId) throws RemoteException {
        mService.CloseUsbTtyPort(usbttyId);
    }

    public int SetUsbTtyPortParams(int usbttyId, byte[]buffer, int buffLen) throws RemoteException {
        return mService.SetUsbTtyPortParams(usbttyId, buffer, buffLen);
    }

    public int ReadUsbTtyPort(int usbttyId, byte[]value, int length) throws RemoteException {
        return mService.ReadUsbTtyPort(usbttyId, value, length);
    }

    public int WriteUsbTtyPort(int usbttyId, byte[]value, int length) throws RemoteException {
        return mService.WriteUsbTtyPort(usbttyId, value, length);
    }

    public int TcdrainUsbTtyPort(int usbttyId) throws RemoteException {
        return mService.TcdrainUsbTtyPort(usbttyId);
    }

    public int FlushUsbTtyPort(int usbttyId) throws RemoteException {
        return mService.FlushUsbTtyPort(usbttyId);
    }

    //spi interface
    public int OpenSpiCommPort(int spiId) throws RemoteException {
        return mService.OpenSpiCommPort(spiId);
    }

    public void CloseSpiCommPort(int spiId) throws RemoteException {
        mService.CloseSpiCommPort(spiId);
    }

    public int ReadSpiCommPort(int spiId, byte[]value, int length) throws RemoteException {
        return mService.ReadSpiCommPort(spiId, value, length);
    }

    public int WriteSpiCommPort(int spiId, byte[]value, int length) throws RemoteException {
        return mService.WriteSpiCommPort(spiId, value, length);
    }

    //HI98
    public void setHI98Time(int year,int month,int date,int hourOfDay, int minute,int second) throws RemoteException {
        // The six date and time fields are forwarded as separate ints with no range checks here.
        mService.setHI98Time(year,month,date,hourOfDay,minute,second);
    }

    //Pin
    public void Ped_GetPin(String pedType,boolean byPassPin,int keyMode, String Title, String AMNT, byte flagPrompt,
            byte[] pszPAN, byte[] pnData, byte ucMinPINLen, byte ucMaxPINLen, int usTimeOut, byte ucKeyIndex, byte ucDesType) throws RemoteException {
        // All thirteen arguments go to the service in declaration order; the call returns nothing,
        // so this wrapper gives the caller no result.
        mService.Ped_GetPin(pedType,byPassPin,keyMode,Title,AMNT,flagPrompt, pszPAN,pnData,ucMinPINLen,ucMaxPINLen,usTimeOut,ucKeyIndex,ucDesType);
    }

    public void setPedPinResult(int result, byte[] psPinData) throws RemoteException {
        mService.setPedPinResult(result, psPinData);
    }

    public int getPedPinResult(byte[] mByte) throws RemoteException {
        // The service fills mByte and its return code is logged under TAG on every call before
        // being returned.
        int ret = mService.getPedPinResult(mByte);
        Log.d(TAG, LOG_TAG + "getPedPinResult  ret = " + ret);
        return ret;
    }

    public int doCommand(String text) throws RemoteException {
        return mService.doCommand(text);
    }
    public int UpdateBoardNo(String text) throws RemoteException {
        return mService.UpdateBoardNo(text);
    }

    public String ReadMsnNo() throws RemoteException {
        return mService.ReadMsnNo();
    }

    public void cancelPedPin() throws RemoteException {
        mService.cancelPedPin ();
    }

    /**
     * delayTime is forwarded unchanged; no unit or range is applied here.
     */
    public int OpenCashBox(int delayTime) throws RemoteException{
        return mService.OpenCashBox(delayTime);
    }

    public int GetCashBoxStatus() throws RemoteException{
        return mService.GetCashBoxStatus();
    }

    public int StartUart1RecvThread() throws RemoteException{
        return mService.StartUart1RecvThread();
    }
    public int StopUart1RecvThread() throws RemoteException{
        return mService.StopUart1RecvThread();
    }

    /**
     * Each Write/Read pair forwards a buffer and a length; the PR pair adds a type and the DevSN
     * pair a port name.
     */
    public int WriteSNtoEmmc(byte[]value, int length) throws RemoteException {
        return mService.WriteSNtoEmmc(value, length);
    }

    public int ReadSNFromEmmc(byte[]value, int length) throws RemoteException {
        return mService.ReadSNFromEmmc(value, length);
    }

    public int WriteMACtoEmmc(byte[]value, int length) throws RemoteException {
        return mService.WriteMACtoEmmc(value, length);
    }

    public int ReadMACFromEmmc(byte[]value, int length) throws RemoteException {
        return mService.ReadMACFromEmmc(value, length);
    }

    public int WriteDevSNPort(String port, byte[]value, int length) throws RemoteException {
        return mService.WriteDevSNPort(port, value, length);
    }

    public int ReadDevSNPort(String port, byte[]value, int length) throws RemoteException {
        return mService.ReadDevSNPort(port, value, length);
    }

    public int WritePRtoEmmc(byte[]value, int length, int type) throws RemoteException {
        return mService.WritePRtoEmmc(value, length, type);
    }

    public int ReadPRFromEmmc(byte[]value, int length, int type) throws RemoteException {
        return mService.ReadPRFromEmmc(value, length, type);
    }


    /**
     * SpSecurManager calls this with mainCmd 0x00 or 0xA2, a subcommand, one of the indicator
     * constants, inData null with length 0 or a single byte, an outData buffer of 256 or 3000
     * bytes and timeout 2000. It treats a negative return as failure and reads a status word from
     * the first four bytes of outData.
     */
    public int packetComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) throws RemoteException {
        return mService.packetComm(mainCmd, subCmd, indicator, inData, inDataLen, outData, timeout);
    }

    /**
     * Forwards the flag alone; updateSpPacketComm below takes the same arguments as packetComm but
     * goes to a separate service method.
     */
    public void setSpUpdateEnable(boolean bEnable) throws RemoteException{
        mService.setSpUpdateEnable(bEnable);
    }

    public int updateSpPacketComm(byte mainCmd, byte subCmd,byte indicator,byte[]inData,int inDataLen,byte[]outData, int timeout) throws RemoteException{
        return mService.updateSpPacketComm(mainCmd, subCmd,indicator,inData,inDataLen,outData,timeout);

    }
}
