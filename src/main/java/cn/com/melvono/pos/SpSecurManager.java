/*
 * Decides whether the lock screen is needed by sending commands through PosManager.packetComm and
 * comparing replies with system properties. needInLockScreen runs four checks in a fixed order,
 * checkRunStepSP, checkSPSecurStatus, checkFactoryStatus and checkMachineOrgcode, stopping at the
 * first that does not return 0. Most checks send a main and sub command, read a status word from
 * the first four reply bytes, then test further reply bytes. One instance is shared through
 * getInstance, and its PosManager and Context sit in static fields.
 */
package cn.com.melvono.pos;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

public class SpSecurManager {

    private static SpSecurManager mSpSecurManager = null;
    private static PosManager mPos = null;
    private static Context mContext;

    private static final boolean DEBUG = true;
    private static final boolean DEBUG_TAG = true;
    private static final String TAG = "333";
    private static final String LOG_TAG = "SpSecurManager -> ";

    /**
     * Return codes of checkSPStatus; both differ from ERROR (-1) and SUCCESS (0), so
     * checkRunStepSP can tell the three outcomes apart.
     */
    private final static int STATUS_SBI  = 0x37;//SBI state
    private final static int STATUS_AAI  = 0x42;//AAI state
    private final static int SUCCESS   = 0x00;
    private final static int ERROR     = -1;//error
    /**
     * Passed as the timeout of every packetComm call in this class.
     */
    private final static int TIME_OUT = 2000;

    private final static byte INDCATOR_REQUEST = 0x2F;
    private final static byte INDCATOR_REPONSE = (byte) 0x8F;
    private final static byte INDCATOR_BROADCAST = (byte) 0xFF;

    /**
     * 0xA2 exceeds 127, so the cast stores -94; this and BASE_MAINCMD are the two main commands
     * sent.
     */
    private final static byte CMD_FACTORY_MAINCMD = (byte)0xA2;

    /***********************MAINCMD*********************************/
    private final static byte BASE_MAINCMD = 0;

    /***********************BASE SUBCMD*********************************/
    private final static byte CMD_CHECK_CERT = 0x5;
    /**
     * CMD_BOOT_CHECK is sent under both main commands: with BASE_MAINCMD by checkSPStatus and with
     * CMD_FACTORY_MAINCMD by checkFactoryStatus.
     */
    private final static byte CMD_BOOT_CHECK = 0x9;
    private final static byte CMD_BOOT_AAI = 0xA;
    private final static byte CMD_STATUS = 0xB;
    private final static byte CMD_CHECK_KEY = 0x13;

    /**
     * Not synchronized; only the first call's arguments are stored, and later calls return that
     * instance and ignore theirs.
     */
    public static SpSecurManager getInstance(Context context,PosManager posManager) {

        if (mSpSecurManager == null) {
            mSpSecurManager = new SpSecurManager(context,posManager);
        }
        return mSpSecurManager;
    }

    private SpSecurManager( Context context,PosManager posManager) {
        mPos = posManager;
        mContext = context;
    }

    /**
     * The public interface show LockScreen or not.
     **/
    public boolean needInLockScreen() {
        // Stays true until all four checks return SUCCESS; a failing check returns true at once,
        // so the later checks do not run.
        boolean flag = true;
        int ret = checkRunStepSP();
        if (ret == SUCCESS) {
            ret = checkSPSecurStatus();
        } else {
            return flag;
        }

        if (ret == SUCCESS) {
            ret = checkFactoryStatus();
        } else {
            return flag;
        }
        if (ret == SUCCESS) {
            ret = checkMachineOrgcode();
        } else {
            return flag;
        }

        if (ret == SUCCESS) {
            flag = false;
        }
        return flag;
    }

    /*************************check run-state SP***************************************/
    private int checkRunStepSP(){
        // Up to three status reads. AAI returns 0 at once; SBI on the first two reads sends the
        // switch command and retries, and on the third returns 1; any other result retries and on
        // the third returns 2. Example: SBI, then AAI after one switch returns 0 after at least
        // 800 ms of sleeps (600 in startSP_SBI_2_AAI plus 200 here).
        int i = 0;
        do {
            int ret_boot = checkSPStatus();

            if (DEBUG && DEBUG_TAG){
                Log.d(TAG, LOG_TAG + "boot_check is start!! = " + ret_boot);
            }
            if (ret_boot == STATUS_AAI) {
                return SUCCESS;
            } else if (ret_boot == STATUS_SBI) {
                if (i>=2){
                    if (DEBUG && DEBUG_TAG) {
                        Log.d(TAG, LOG_TAG + "^^ status of 5810 is SBI  ^^");
                    }
                    return 1;
                }
                // The switch command's return value is not checked; the next read in the loop
                // shows whether the state changed.
                startSP_SBI_2_AAI();
            } else {
                if (i==2){
                    if (DEBUG && DEBUG_TAG) {
                        Log.d(TAG, LOG_TAG + "^^ status of 5810 is read failed  ^^");
                    }
                    return 2;
                }
            }

            try {
                // An interrupt is only printed and the loop goes on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (i++ <=2);

        return 1;
    }

    private int checkSPStatus() {
        if (DEBUG && DEBUG_TAG) {
            Log.d(TAG, LOG_TAG + "checkSPStatus()");
        }
        byte[] recvData = new byte[256];
        try {
            // No input data is sent; the reply is written into recvData.
            int ret = mPos.packetComm(BASE_MAINCMD, CMD_BOOT_CHECK, INDCATOR_REQUEST, null, 0, recvData, TIME_OUT);
            if (ret < 0){
                Log.d(TAG, LOG_TAG +"(0x00 0x09) error! ret = " + ret);
                return ERROR;
            }
            // The first four reply bytes form the status word, which must be 0; byte 4 then gives
            // the mode, 0x02 mapping to STATUS_AAI, 0x01 to STATUS_SBI and anything else to ERROR.
            ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData,0,4));

            if (DEBUG && DEBUG_TAG) {
                Log.d(TAG, LOG_TAG + "ret = " + ret);
            }
            if (ret != SUCCESS){
                return ERROR;
            }
            else {
                if (recvData[4] == 0x02) {
                    Log.d(TAG, LOG_TAG + "5810 is in AAI (0x00 0x08)");
                    return STATUS_AAI;
                }
                else if (recvData[4] == 0x01) {
                    Log.d(TAG, LOG_TAG + "5810 is in SBI (0x00 0x08)");
                    return STATUS_SBI;
                }
                else
                {
                    return ERROR;
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR;
        }
    }

    /*****************************check the safety value of SP********************************/

    private int checkSPSecurStatus() {
        int ret = ERROR;
        if (DEBUG && DEBUG_TAG){
            Log.d(TAG, LOG_TAG + "checkSPSecurStatus");
        }

        byte[] mCheckBuffer = new byte[256];
        try {
            ret = mPos.packetComm(BASE_MAINCMD, CMD_STATUS, INDCATOR_REQUEST, null, 0, mCheckBuffer, TIME_OUT);
            // A negative packetComm result is logged and then returned as is, not replaced by
            // ERROR.
            if (ret < 0){
                Log.d(TAG, "Check SP Status fail!!");
            }
            else {
                // Bytes are masked with 0xFF because Java bytes are signed; only the exact pattern
                // FF FF 00 00 in bytes 0 to 3 counts as SUCCESS.
                if((mCheckBuffer[0]&0xFF) == 0xFF && (mCheckBuffer[1]&0xFF) == 0xFF && (mCheckBuffer[2]&0xFF) == 0x00 && (mCheckBuffer[3]&0xFF) == 0x00) {
                    Log.d(TAG, LOG_TAG + "## 5810 safety !!");
                    ret = SUCCESS;
                }
                else
                    ret = ERROR;
            }
            return ret;

        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR;
        }
    }

    private int startSP_SBI_2_AAI() {
        int ret = ERROR;
        byte[] outData = new byte[256];
        try {
            // Sent with the broadcast indicator, and the 600 ms sleep follows whatever packetComm
            // returned. If the sleep is interrupted the packetComm result is still returned, while
            // a RemoteException leaves ERROR.
            ret = mPos.packetComm(BASE_MAINCMD, CMD_BOOT_AAI, INDCATOR_BROADCAST, null, 0, outData, TIME_OUT);
            if (DEBUG && DEBUG_TAG){
                Log.d(TAG, LOG_TAG + "startSP_SBI_2_AAI:ret = " + ret);
            }
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    //Check the factory step number
    private int checkFactoryStatus(){
        byte[] recvData = new byte[3000];
        byte[] sendData = new byte[2];
        // One byte, 0x06, is sent: inDataLen is 1 though sendData holds two.
        sendData[0] = 0x06;
        int ret = SUCCESS;
        try {
            ret = mPos.packetComm(CMD_FACTORY_MAINCMD, CMD_BOOT_CHECK, INDCATOR_REQUEST, sendData, 1, recvData, TIME_OUT);
            if(ret < 0){
                Log.d(TAG, LOG_TAG +"checkFactoryStatus faild! ret: " + ret);
                // A negative packetComm result is returned as is rather than as ERROR.
                return ret;
            }
            ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData,0,4));
            if (DEBUG && DEBUG_TAG) {
                Log.d(TAG, LOG_TAG + "checkstep is not exist  ret =  " + ret);
            }
            if (ret != SUCCESS) {
                return ERROR;
            } else {
                if (DEBUG_TAG) {
                    Log.d(TAG, LOG_TAG + "checkstep number is " + recvData[6]);
                }
                // Byte 6 is compared as a signed byte: 0x34 to 0x7F pass, 0x33 and below fail, and
                // 0x80 to 0xFF are negative and fail.
                if (recvData[6] <= 0x33) {
                    return ERROR;
                } else {
                    return SUCCESS;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR;
        }
    }


    // check the MachineOrgcode in SP and phone system
    private int checkMachineOrgcode(){
        int ret_compare_machine = ERROR;

        // A value below 0 fails (including -2 when the property reads unknown), 0 passes with no
        // further query, and 1 requires both the orgcode match and the key check to return
        // SUCCESS.
        int ret_No = getMachineNo();
        if (DEBUG_TAG) {
            Log.d(TAG, LOG_TAG + "getMachineNo is: " + ret_No);
        }
        if (ret_No < 0) {
            return ERROR;
        } else if (ret_No == 0) {
            return SUCCESS;
        } else {
            ret_compare_machine = compareMachineOrgcode();
            if (DEBUG_TAG) {
                Log.d(TAG, LOG_TAG + "compare_version is: " + ret_compare_machine);
            }
            if (ret_compare_machine != SUCCESS) {
                return ERROR;
            } else {
                int ret_key = check_index_key();
                if (DEBUG_TAG) {
                    Log.d(TAG, LOG_TAG + "check_index_key is: " + ret_key);
                }
                if (ret_key != SUCCESS) {
                    return ERROR;
                }
            }
        }

        return SUCCESS;
    }

    private static int getMachineNo(){
        String msn = SystemProperties.get("ro.stable.sys.msnno", "unknown");
        if (msn == null || msn.length() == 0) {
            return -1;
        }
        if (msn.equalsIgnoreCase("unknown")) {
            return -2;
        }
        // A value shorter than 16 bytes maps to -1. The comparisons are on signed bytes.
        byte[] SN = msn.getBytes();
        if (SN.length < 16) {
            return -1;
        }
        // Only the bytes at indices 14 and 15 decide. Example: 0x48 at index 14 gives 0 whatever
        // follows; 0x47 followed by 0x33 or 0x43 gives 0; 0x47 followed by 0x35, or any value
        // below 0x47, gives 1.
        byte X15 = SN[14];
        byte X16 = SN[15];

        if(X15 > 0x47 || (X15 == 0x47 && (X16 == 0x31 || X16 == 0x41 ||
                X16 == 0x32 || X16 == 0x42 ||
                X16 == 0x33 || X16 == 0x43 ||
                X16 == 0x34 || X16 == 0x44 ))){
            return 0;
        }
        else{
            return 1;
        }
    }

    private int compareMachineOrgcode(){
        byte[] sp_orgcode = new byte[8];
        String sys_orgcode = getMachineOrgcode();
        if (DEBUG_TAG) {
            Log.d(TAG, "sys_orgcode is: " + sys_orgcode);
        }

        int ret = readMachineOrgcodeFromSP(sp_orgcode);

        // The 8 bytes read are turned into a String with the default charset and must equal
        // sys_orgcode exactly, unless sys_orgcode is JXXXXXXX, which accepts any value; a mismatch
        // returns 1 and a failed read returns 2.
        if (ret == 0) {
            String s = new String(sp_orgcode);

            if (DEBUG_TAG) {
                Log.d(TAG, "sp_orgcode is: " + s);
            }
            if (!(s.equals(sys_orgcode) || sys_orgcode.equals("JXXXXXXX"))) {
                return 1;
            }
        } else {
            if (DEBUG_TAG) {
                Log.d(TAG, "read_certificate result is: " + ret);
            }
            return 2;
        }

        return SUCCESS;
    }

    /*
     * Get the acquirer orgcode of the system
     *
     * @return The acquirer version property, or "JXXXXXXX" when it is not set
     */
    private String getMachineOrgcode(){

        String value = SystemProperties.get("ro.hics.acquirer.version");
        if (value == null || value.length() == 0) {
            value = "JXXXXXXX";
        }
        return value;
    }

    /**
     * orgcode needs at least 8 slots. Returns a negative packetComm result as is, a non-zero
     * status word, SUCCESS, or ERROR on RemoteException.
     */
    private int readMachineOrgcodeFromSP(byte[] orgcode){
        byte[] recvData = new byte[256];
        int ret = SUCCESS;
        try {
            ret = mPos.packetComm(CMD_FACTORY_MAINCMD, CMD_CHECK_CERT, INDCATOR_REQUEST, null, 0, recvData, TIME_OUT);
            if (ret < 0){
                return ret;
            }
            // Reply bytes 5 to 12 are copied before the status word is checked, so orgcode is
            // filled even when the status is non-zero.
            System.arraycopy(recvData, 5, orgcode, 0, 8);

            ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData,0,4));
            if (ret != SUCCESS){
                return ret;
            }
            return SUCCESS;
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR;
        }
    }

    /**
     * Returns a negative packetComm result as is, otherwise the status word from the first four
     * reply bytes, so SUCCESS comes back only when that word is 0.
     */
    private int check_index_key(){
        byte[] recvData = new byte[256];
        int ret = SUCCESS;
        try {
            ret = mPos.packetComm(CMD_FACTORY_MAINCMD, CMD_CHECK_KEY, INDCATOR_REQUEST, null, 0, recvData, TIME_OUT);
            if (ret < 0){
                return ret;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return ERROR;
        }

        ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData,0,4));
        return ret;
    }

}
