/*
 * Declares every call the POS manager makes on the system service: the SP link, printer, scan bar,
 * numbered UART, USB tty and SPI ports, the clock, the PIN handoff, the eMMC storage areas and the
 * SP packet exchange. Each method declares RemoteException, so a caller must handle a failed
 * remote call. PosService's versions drop that clause, so direct calls to it never throw; PedTest
 * wraps this interface in a proxy to throw it. The ports follow open, set params, read or write,
 * then close, and the numbered variants take the port id on every call.
 */
package cn.com.melvono.pos;

import android.os.RemoteException;

/**
 * The "pos" system service as PosManager calls it. PosService implements it.
 */
public interface IPosManager {
    /**
     * PosService's constructor has already opened the SP port. The other SP calls return the
     * driver's results, which are byte counts for reads and writes.
     */
    int OpenSpCommPort() throws RemoteException;
    void CloseSpCommPort() throws RemoteException;
    int SetSpCommPortParams(byte[] buffer, int buffLen) throws RemoteException;
    int GetSpCommPortParams(byte[] params) throws RemoteException;
    int ReadSpCommPort(byte[] value, int length) throws RemoteException;
    int WriteSpCommPort(byte[] value, int length) throws RemoteException;
    void FlushSpCommPort() throws RemoteException;
    /**
     * PosService's printer open and close only toggle a flag and always return true. In the tests,
     * printing while the printer is closed returns -1.
     */
    boolean OpenPrinter() throws RemoteException;
    boolean ClosePrinter() throws RemoteException;
    int CharLinePrint(byte[] bufferChu, int buffLenWei, int buffLenGo) throws RemoteException;
    boolean GetPrintParams(byte[] status) throws RemoteException;
    int SetPrintVoltage(String delayTime) throws RemoteException;
    boolean SetPrintParams(byte[] data, int length) throws RemoteException;
    int DataLinePrint(byte[] bufferChu, int buffLenWei) throws RemoteException;
    boolean OpenPosScanBar() throws RemoteException;
    boolean ClosePosScanBar() throws RemoteException;
    int SetPosScanBarParams(byte[] buffer, int buffLen) throws RemoteException;
    int GetPosScanBarParams(byte[] params) throws RemoteException;
    int ReadPosScanBar(byte[] value, int length) throws RemoteException;
    int WritePosScanBar(byte[] value, int length) throws RemoteException;
    int OpenUartPort(int uartId) throws RemoteException;
    void CloseUartPort(int uartId) throws RemoteException;
    int SetUartPortParams(int uartId, byte[] buffer, int buffLen) throws RemoteException;
    /**
     * For UART 1, while the receive thread runs, PosService answers from its queue instead of
     * reading the port.
     */
    int ReadUartPort(int uartId, byte[] value, int length) throws RemoteException;
    int WriteUartPort(int uartId, byte[] value, int length) throws RemoteException;
    int TcdrainUartPort(int uartId) throws RemoteException;
    int FlushUartPort(int uartId) throws RemoteException;
    int OpenUsbTtyPort(int usbttyId) throws RemoteException;
    void CloseUsbTtyPort(int usbttyId) throws RemoteException;
    int SetUsbTtyPortParams(int usbttyId, byte[] buffer, int buffLen) throws RemoteException;
    int ReadUsbTtyPort(int usbttyId, byte[] value, int length) throws RemoteException;
    int WriteUsbTtyPort(int usbttyId, byte[] value, int length) throws RemoteException;
    int TcdrainUsbTtyPort(int usbttyId) throws RemoteException;
    int FlushUsbTtyPort(int usbttyId) throws RemoteException;
    int OpenSpiCommPort(int spiId) throws RemoteException;
    void CloseSpiCommPort(int spiId) throws RemoteException;
    int ReadSpiCommPort(int spiId, byte[] value, int length) throws RemoteException;
    int WriteSpiCommPort(int spiId, byte[] value, int length) throws RemoteException;
    /**
     * month runs from 1 to 12; the other fields go to Calendar as given.
     */
    void setHI98Time(int year, int month, int date, int hourOfDay, int minute, int second) throws RemoteException;
    /**
     * Returns at once. The keyboard's outcome arrives later through setPedPinResult and is read
     * with getPedPinResult, which reports PosService.PED_PIN_PENDING until then.
     */
    void Ped_GetPin(String pedType, boolean byPassPin, int keyMode, String Title, String AMNT, byte flagPrompt, byte[] pszPAN, byte[] pnData, byte ucMinPINLen, byte ucMaxPINLen, int usTimeOut, byte ucKeyIndex, byte ucDesType) throws RemoteException;
    void setPedPinResult(int result, byte[] psPinData) throws RemoteException;
    int getPedPinResult(byte[] mByte) throws RemoteException;
    int doCommand(String text) throws RemoteException;
    int UpdateBoardNo(String text) throws RemoteException;
    String ReadMsnNo() throws RemoteException;
    /**
     * Replaces the result code with Ped.PED_CANCEL_ERROR but leaves any stored PIN data.
     */
    void cancelPedPin() throws RemoteException;
    int OpenCashBox(int delayTime) throws RemoteException;
    int GetCashBoxStatus() throws RemoteException;
    int StartUart1RecvThread() throws RemoteException;
    int StopUart1RecvThread() throws RemoteException;
    /**
     * Each storage pair reads back what the matching write stored under its own area name; the
     * return value is a byte count.
     */
    int WriteSNtoEmmc(byte[] value, int length) throws RemoteException;
    int ReadSNFromEmmc(byte[] value, int length) throws RemoteException;
    int WriteMACtoEmmc(byte[] value, int length) throws RemoteException;
    int ReadMACFromEmmc(byte[] value, int length) throws RemoteException;
    int WriteDevSNPort(String port, byte[] value, int length) throws RemoteException;
    int ReadDevSNPort(String port, byte[] value, int length) throws RemoteException;
    int WritePRtoEmmc(byte[] value, int length, int type) throws RemoteException;
    int ReadPRFromEmmc(byte[] value, int length, int type) throws RemoteException;
    /**
     * Both packet calls take the same arguments and, in PosService, reach the same driver call.
     */
    int packetComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) throws RemoteException;
    void setSpUpdateEnable(boolean bEnable) throws RemoteException;
    int updateSpPacketComm(byte mainCmd, byte subCmd, byte indicator, byte[] inData, int inDataLen, byte[] outData, int timeout) throws RemoteException;
}
