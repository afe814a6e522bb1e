/*
 * Updates the SP board's firmware images (SBI, AAI, FontLib, TK88) through PosService. It also
 * provisions KEK keys and aliases, and decides whether the device must reboot. Each check* method
 * reads a version field from the bundled image file, asks the board for its installed version, and
 * reports whether the file is newer. The check methods leave shared static state behind: the
 * version numbers that checkUpdateTK88 relies on, and oldCommAPI. While oldCommAPI is false,
 * commands go through PosService.updateSpPacketComm; once it is true, they go through this class's
 * own framing (makePacket, WriteSpCommPort, ReadSpCommPort, verifyPacket). An update runs as
 * updateHandShake, then update_* → runSpUpdate → endRunUpdateDownload. Settings values and files
 * under /data/system record what has been done for the current system build.
 */
package cn.com.melvono.pos;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.zip.CRC32;

/*
 *@service：升级SP固件类
 */
public class SpUpdateBase {

	private static final boolean DEBUG_TAG = false;

	private static final boolean DEBUG = false;
	
	private static final String TAG = "SpUpdateBase";

	private static final String LOG_TAG = "";

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static SpUpdateBase mSpUpdateBase = null;
	
	/**
	 * Set only by the constructor, so it stays the service passed to the first getInstance call.
	 */
	private static PosService mPos = null;

	private static Context mContext;

	/**
	 * Image type codes. They are sent as the payload of the version query and as byte 1 of every
	 * firmware update packet.
	 */
	private static final byte E_IMG_SBI = 0x01;

	private static final byte E_IMG_AAI = 0x02;

	private static final byte E_IMG_Fontlib = 0x41;

	private static final byte E_IMG_TK88 = 0x03;

	/**
	 * Public result codes. The transport helpers return negative values on failure, so callers
	 * test ret < OK before reading a response.
	 */
	public static final int OK = 0;

	public static final int ERROR = -1;

	public static final int ERROR_CMD_NULL = -2;

	/**
	 * Versions read from the bundled image files, or -1 when a file is missing. They are static so
	 * that checkUpdateTK88 sees the values set by the SBI and AAI checks.
	 */
	private static int new_sbi_num = 0;

	private static int new_aai_num = 0;

	private static int new_font_num = 0;

	private static int new_tk88_num = 0;

	/**
	 * Versions the board reports. They stay -1 when the query was never made or when the board
	 * answered with a nonzero response code, so any file version of 0 or more counts as newer.
	 */
	private static int old_sbi_num = -1;

	private static int old_aai_num = -1;

	private static int old_font_num = -1;

	private static int old_tk88_num = -1;
	
	/**
	 * Timeout in milliseconds for most exchanges. Some commands use a fixed 1000, 2000 or 3000
	 * instead.
	 */
	private int time_out = 2000;
	
	/**
	 * Progress marker set by runSpUpdate and endRunUpdateDownload: 11 for the first full block, 22
	 * for later data, 33 for signature chunks, and 44 once the end command is accepted. The
	 * update_* methods treat 44 as success.
	 */
	private int updateStatus = 0;
	
	/**
	 * When true, every update-related command uses oldPacketComm. It is set by checkUpdateSBI when
	 * the board's SBI version is below 2, and by the AAI and FontLib checks when the board rejects
	 * the version query. Nothing shown here resets it to false.
	 */
	private boolean oldCommAPI = false;
	
	/**
	 * Set when the TK88 end command answers 0x00010004. It forces a reboot in
	 * whetherNeedRebootToInstall3rdApk even when the other reboot conditions are not met.
	 */
	private boolean mTK88NeedReboot = false;

	/**
	 * Cleared when an update does not reach status 44, or when the TK88 check has to wait for new
	 * SBI/AAI firmware. While it is false, setSpFirmwareFlag(1) refuses to record the build date.
	 */
	private boolean mSpFirmwareFlag = true;

	/**
	 * Static so that checkTK88UpdateFlag reports it to any caller after checkUpdateTK88 has
	 * deferred the TK88 check.
	 */
	private static boolean mCheckTK88UpdateFlag = false;

	/**
	 * A request indicator asks for a reply. verifyPacket accepts only the response indicator in a
	 * reply. With the broadcast indicator, oldPacketComm returns right after writing.
	 */
	private static final byte INDCATOR_REQUEST = 0x2F;

	private static final byte INDCATOR_REPONSE = (byte) 0x8f;

	private static final byte INDCATOR_BROADCAST = (byte) 0xff;

	/**
	 * First payload byte of a firmware update command. The phases run in this order: REQ
	 * (handshake), BEGIN (first full block), DATA, SIG, then DO (finish).
	 */
	private static final byte FW_UPDATE_REQ = 0x00;
	
	private static final byte FW_UPDATE_BEGIN = 0x01;
	
	private static final byte FW_UPDATE_DATA = 0x02;
	
	private static final byte FW_UPDATE_SIG = 0x03;
	
	private static final byte FW_UPDATE_DO = 0x04;
	
	private static final byte FIRMUPDATE_MAINCMD = (byte) 0xa0;

	private static final byte BASE_MAINCMD = 0x00;

	private static final byte CMD_GET_RESET = 0x08;

	private static final byte CMD_GET_STATE = 0x09;

	private static final byte CMD_BOOT_AAI = 0x0a;
	
	private static final byte CMD_SP_VERSION = 0x0c;

	private static final byte CMD_FIRMWARE_UPDATE = 0x01;

	public static final String spFilesPath = "system/etc/HisenseSP/";

	private final String SBI_FILE_NAME = "xip_sbi.sign.bin";

	private final String SBI_SIGNED_FILE_NAME = "xip_sbi.sign.bin.signed";

	private final String AAI_FILE_NAME = "lynx_aai.bin.xip.secure";

	private final String AAI_SIGNED_FILE_NAME = "lynx_aai.bin.xip.secure.signed";

	private final String Fontlib_FILE_NAME = "FontLib.bin";

	private final String Fontlib_SIGNED_FILE_NAME = "FontLib.bin.signed";

	private final String TK88_FILE_NAME = "thk88.bin";

	private final String TK88_SIGNED_FILE_NAME = "thk88.bin.signed";

	/**
	 * Each image path has a matching ".signed" path. runSpUpdate reads that signature file and
	 * interleaves it with the image data.
	 */
	public final String sbiBinPath = spFilesPath + SBI_FILE_NAME;

	public final String aaiBinPath = spFilesPath + AAI_FILE_NAME;

	public final String fontBinPath = spFilesPath + Fontlib_FILE_NAME;
	
	public final String tk88BinPath = spFilesPath + TK88_FILE_NAME;

	public final String sbiSignBinPath = spFilesPath + SBI_SIGNED_FILE_NAME;

	public final String aaiSignBinPath = spFilesPath + AAI_SIGNED_FILE_NAME;

	public final String fontSignBinPath = spFilesPath + Fontlib_SIGNED_FILE_NAME;

	public final String tk88SignBinPath = spFilesPath + TK88_SIGNED_FILE_NAME;

	/**
	 * Frame delimiters. makePacket writes them, and oldPacketComm and verifyPacket check them in
	 * replies.
	 */
	private static final byte STX = 0x02;

	private static final byte ETX = 0x03;

	/**
	 * Transport error codes returned by oldPacketComm and its helpers. All are negative, so the
	 * callers' ret < OK tests treat them as communication failures.
	 */
	private static final int ERROR_SUCCESS = 0;

	private static final int ERROR_SPCOMM = -100;

	private static final int ERROR_SPCOMM_SERV = -101;

	private static final int ERROR_SPCOMM_OPEN = -102;

	private static final int ERROR_SPCOMM_SETPARA = -103;

	private static final int ERROR_SPCOMM_WRITE = -104;

	private static final int ERROR_SPCOMM_READ = -105;

	private static final int ERROR_SPCOMM_WRTIMEO = -106;

	private static final int ERROR_SPCOMM_RDTIMEO = -107;

	private static final int ERROR_SPCOMM_STX = -108;

	private static final int ERROR_SPCOMM_ETX = -109;

	private static final int ERROR_SPCOMM_LEN = -110;

	private static final int ERROR_SPCOMM_CMD = -111;

	private static final int ERROR_SPCOMM_IND = -112;

	private static final int ERROR_SPCOMM_CRC = -113;

	private static final int ERROR_SPCOMM_RESPCODE_LEN = -114;

	private static final int ERROR_SPCOMM_SUBCMD = -115;

	private static final int ERROR_SPCOMM_SEQ = -116;

	private static final int ERROR_SPCOMM_LEN2 = -117;

	private static final int ERROR_SPCOMM_LEN3 = -118;

	/**
	 * Result of getSpVersion. returnCode holds the transport result (negative on failure).
	 * responseCode holds the board's 4-byte response code. returnBytes holds the 4 version bytes,
	 * filled only when both of the other values are zero.
	 */
	public class SpCommResult {

		int returnCode = -1;
		int returnBytesLen = -1;
		int responseCode = -1;
		byte returnBytes[] = null;
		byte sbiNumBytes[] = null;
		byte aaiNumBytes[] = null;
		byte fontNumBytes[] = null;
	}

	/**
	 * Only the first call's context and service are kept; later calls return the same instance and
	 * ignore their arguments.
	 */
	public static SpUpdateBase getInstance(Context context, PosService posservice) {
		if (mSpUpdateBase == null) {
			mSpUpdateBase = new SpUpdateBase(context, posservice);
		}
		return mSpUpdateBase;
	}

	private SpUpdateBase(Context context, PosService posservice) {
		mPos = posservice;
		mContext = context;
	}

	/**
	 * 检查SP状态 return:AAI or SBI 模式
	 */
	public int checkSPStatus() {
		int ret = ERROR;
		byte recvData[] = new byte[256];

		if (!oldCommAPI) {
			// No payload is sent. The reply buffer gets a 4-byte response code followed by a mode
			// byte.
			ret = mPos.updateSpPacketComm(BASE_MAINCMD, CMD_GET_STATE, INDCATOR_REQUEST, null, 0, recvData, time_out);
		} else {
			ret = oldPacketComm(BASE_MAINCMD, CMD_GET_STATE, INDCATOR_REQUEST, null, 0, recvData, time_out);
		}

		if (ret < OK) {
			return ERROR;
		}
		
		//SPI FAILED RESPONSE CODE 4BYTES
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		
		// Only a zero response code with mode byte 0x01 or 0x02 returns that mode. resetSPInSBI
		// treats 0x02 as the mode in which a reset may be sent. Any other reply gives ERROR.
		if(ret == OK)
		{
		if (recvData[4] == 0x02)
			return 0x02;
		else if (recvData[4] == 0x01)
			return 0x01;
		}
		
		return ERROR;
	}

	/**
	 * 检测是否需要升级SBI
	 */
	public boolean checkUpdateSBI() {
		boolean mSBIUpdate = false;
		SpCommResult mCheckSBIResult;

		// The board is queried even when the file version is -1. That query is what fills the
		// SpCommResult checked below.
		new_sbi_num = getNewSBIVersion();
		mCheckSBIResult = getOldBinVersion(E_IMG_SBI); // old
													// sbi version
		
		if(new_sbi_num < 0)
		{
			mSBIUpdate = false;
			return mSBIUpdate;
		}
		
		if(mCheckSBIResult.returnCode < 0)
		{
			mSBIUpdate = false;
			Log.d(TAG,"##SPI comm failed when read SBI bin Version; code is = "+ mCheckSBIResult.returnCode);
			return mSBIUpdate;
		}
		// If the board rejects the query, the old version becomes -1. A readable file (version 0
		// or more) then always counts as newer.
		if (mCheckSBIResult.responseCode != 0) {
			old_sbi_num = -1;
		} else {
			old_sbi_num = BytesUtil.bytes2Int(mCheckSBIResult.returnBytes);
		}
		
		// A board SBI below 2, including the -1 above, switches all later update traffic to
		// oldPacketComm.
		if(old_sbi_num < 2)
		{
			oldCommAPI = true;
		}

		Log.d(TAG,"## checkUpdateSBI: new = " + new_sbi_num + ", old: " + old_sbi_num);
		// Only a strictly greater file version triggers an update. For example, new 7 against old
		// 5 gives true, and 5 against 5 gives false.
		if (new_sbi_num > old_sbi_num) {
			mSBIUpdate = true;
		} else {
			mSBIUpdate = false;
		}
		return mSBIUpdate;
	}

	/**
	 * 检测是否需要升级AAI
	 */
	public boolean checkUpdateAAI() {
		boolean mAAIUpdate = false;
		SpCommResult mCheckAAIResult;
		new_aai_num = getNewAAIVersion();
		mCheckAAIResult = getOldBinVersion(E_IMG_AAI);
		
		if(new_aai_num < 0)
		{
			mAAIUpdate = false;
			return mAAIUpdate;
		}
		
		if(mCheckAAIResult.returnCode < 0)
		{
			mAAIUpdate = false;
			Log.d(TAG,"##SPI comm failed when read AAI bin Version; code is = "+ mCheckAAIResult.returnCode);
			return mAAIUpdate;
		}
		// Unlike the SBI check, a rejected AAI query also switches to oldPacketComm, whatever
		// version is installed.
		if (mCheckAAIResult.responseCode != 0) {
			oldCommAPI = true;
			old_aai_num = -1;
		} else {
			old_aai_num = BytesUtil.bytes2Int(mCheckAAIResult.returnBytes);
		}

		Log.d(TAG,"## checkUpdateAAI: new = " + new_aai_num + ", old: " + old_aai_num);
		if (new_aai_num > old_aai_num) {
			mAAIUpdate = true;
		} else {
			mAAIUpdate = false;
		}
		
		return mAAIUpdate;
	}

	/**
	 * 检测是否需要升级FontLib
	 */
	public boolean checkUpdateFontLib() {
		boolean mFontUpdate = false;
		SpCommResult mCheckFontLibResult;
		new_font_num = getNewFontVersion();
		mCheckFontLibResult = getOldBinVersion(E_IMG_Fontlib);
		
		if(new_font_num < 0)
		{
			mFontUpdate = false;
			return mFontUpdate;
		}
		
		if(mCheckFontLibResult.returnCode < 0)
		{
			mFontUpdate = false;
			Log.d(TAG,"##SPI comm failed when read FontLib bin Version; code is = "+ mCheckFontLibResult.returnCode);
			return mFontUpdate;
		}
		
		// A rejected FontLib query also switches to oldPacketComm and treats the installed version
		// as -1.
		if (mCheckFontLibResult.responseCode != 0) {
			oldCommAPI = true;
			old_font_num = -1;
		} else {
			old_font_num = BytesUtil.bytes2Int(mCheckFontLibResult.returnBytes);
		}
		
		Log.d(TAG,"## checkUpdateFontLib: new = " + new_font_num + ", old: "
				+ old_font_num);
		
		if (new_font_num > old_font_num) {
			mFontUpdate = true;
		} else {
			mFontUpdate = false;
		}
		return mFontUpdate;
	}

	/**
	 * 检测是否需要升级TK88 bin文件 注：AAI,SBI 需要升级到支持版本，才可检测支持与升级 如果AAI或SBI不是支持范围，标记需要重启执行
	 */
	public boolean checkUpdateTK88() {
		boolean mTk88Update = false;

		// TK88 versions are only queried when the board already runs SBI 6 or later and AAI 26 or
		// later. checkUpdateSBI and checkUpdateAAI must have run first in this process, or the
		// static versions still hold -1.
		if ((old_sbi_num >= 6) && (old_aai_num >= 26)) {
			SpCommResult mCheckTHKResult;
			new_tk88_num = getNewTK88Version();
			mCheckTHKResult = getOldBinVersion(E_IMG_TK88);
			
			if(new_tk88_num < 0)
			{
				mTk88Update = false;
				return mTk88Update;
			}
			if(mCheckTHKResult.returnCode < 0)
			{
				mTk88Update = false;
				Log.d(TAG,"##SPI comm failed when read TK88 bin Version; code is = "+ mCheckTHKResult.returnCode);
				return mTk88Update;
			}
			// Here a rejected query means no update, even if a TK88 file is present. The other
			// image types update in that case.
			if (mCheckTHKResult.responseCode != 0) {
				old_tk88_num = -1;
				Log.d(TAG,"##checkUpdateTK88: new = " + new_tk88_num + ", old: " + old_tk88_num);
				mTk88Update = false;
				return mTk88Update;
			} else {
				old_tk88_num = BytesUtil.bytes2Int(mCheckTHKResult.returnBytes);
			}

			Log.d(TAG,"##checkUpdateTK88: new = " + new_tk88_num + ", old: " + old_tk88_num);
			if (new_tk88_num > old_tk88_num) {
				mTk88Update = true;

			} else {
				mTk88Update = false;
			}
			return mTk88Update;

		} else if ((new_sbi_num > 5) && (new_aai_num > 25)) {
			// The new SBI and AAI images will reach the supported versions. The TK88 check is
			// therefore deferred: the flag asks for another pass after reboot, and clearing
			// mSpFirmwareFlag stops the build date being saved. For example, board SBI 5 with
			// files SBI 6 and AAI 26 lands here.
			mCheckTK88UpdateFlag = true;
			mSpFirmwareFlag = false;
		}

		Log.d(TAG,"## SBI or AAI bin version don't suport check TK88 version; if Check TK88 Update reboot ["+ mCheckTK88UpdateFlag +"]");

		return mTk88Update;
	}

	/**
	 * 返回是否需要检测TK88版本升级 return:true 需要重新启动再执行TK88的版本检测升级 false 不需要
	 */
	public boolean checkTK88UpdateFlag() {
		return mCheckTK88UpdateFlag;
	}

	/**
	 * 通知SP升级准备完成,进行升级结束
	 */
	private int endRunUpdateDownload(byte mFileType) {
		int ret = OK;
		byte[] buff = new byte[4];
		byte[] recvData = new byte[256];

		// End command payload: the FW_UPDATE_DO phase, the image type, and two zero length bytes.
		buff[0] = FW_UPDATE_DO;
		buff[1] = mFileType;
		buff[2] = 0;
		buff[3] = 0;

		if (!oldCommAPI) {
			ret = mPos.updateSpPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff, 4, recvData, 2000);
		} else {
			ret = oldPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff, 4, recvData, 2000);
		}
		
		if(ret < OK)
		{
			return ERROR;
		}
		//SPI FAILED RESPONSE CODE 4BYTES
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		
		//TK88 返回 0X00010004 时需要重启
		if((mFileType == E_IMG_TK88) && (ret == 0X00010004))
		{
			// For TK88 only, response 0x00010004 counts as a finished download that needs a
			// reboot. Execution falls through to set status 44.
			mTK88NeedReboot = true;
		}
		else if((ret != OK)) {
			return ret;
		}

		// Status 44 is reached only with response 0 or the TK88 reboot code. runSpUpdate returns
		// updateStatus rather than this method's value, so 44 is the success signal the update_*
		// methods see.
		updateStatus = 44;
		return ret;
	}

	/**
	 * 获取升级SBI bin文件版本 文件版本存放位置：从bin文件头取得偏移0X12位置获取Bin的版本
	 */
	public int getNewSBIVersion() {
		int sbiFileSize = 0, new_num = -1;
		// The whole image is read into a 1536000-byte buffer just to pick out the version field.
		byte[] File_buff = new byte[1536000];
		sbiFileSize = readNewBinFile(sbiBinPath, File_buff);

		byte[] new_version_sbi = new byte[2];
		if (sbiFileSize > -1) {
			// The two version bytes at 0x12 and 0x13 are copied in reverse order, highest offset
			// first, into the array handed to BytesUtil.bytes2Int. A missing file leaves the
			// version at -1.
			new_version_sbi[0] = File_buff[0x13];
			new_version_sbi[1] = File_buff[0x12];
			new_num = BytesUtil.bytes2Int(new_version_sbi);
		}else {
			Log.d(TAG,"don't find SBI file !!");
	    }
		return new_num;
	}

	/**
	 * 获取升级AAI bin文件版本 文件版本存放位置：从bin文件头取得偏移0X8位置获取Bin文件的版本信息
	 */
	public int getNewAAIVersion() {
		int aaiFileSize = 0, new_num = -1;
		byte[] File_buff = new byte[1536000];
		aaiFileSize = readNewBinFile(aaiBinPath, File_buff);

		byte[] new_version_aai = new byte[4];
		if (aaiFileSize > -1) {
			// Four version bytes at offsets 0x08 to 0x0b are copied highest offset first, the same
			// way as the SBI field.
			new_version_aai[0] = File_buff[0x0b];
			new_version_aai[1] = File_buff[0x0a];
			new_version_aai[2] = File_buff[0x09];
			new_version_aai[3] = File_buff[0x08];

			new_num = BytesUtil.bytes2Int(new_version_aai);
		}else {
			Log.d(TAG,"don't find AAI file !!");
	    }
		return new_num;
	}

	/**
	 * 获取升级FontLib bin文件版本 文件版本存放位置：从bin文件头取得偏移0X24位置获取Bin文件的版本信息
	 */
	public int getNewFontVersion() {
		int fontFileSize = 0, new_num = -1;
		byte[] File_buff = new byte[1536000];
		fontFileSize = readNewBinFile(fontBinPath, File_buff);

		byte[] new_version_fontlib = new byte[4];

		// Unlike SBI and AAI, an empty file is treated like a missing one and yields -1.
		if (fontFileSize > 0) {
			new_version_fontlib[0] = File_buff[0x27];
			new_version_fontlib[1] = File_buff[0x26];
			new_version_fontlib[2] = File_buff[0x25];
			new_version_fontlib[3] = File_buff[0x24];

			new_num = BytesUtil.bytes2Int(new_version_fontlib);
		}else {
			Log.d(TAG,"don't find FontLib file !!");
	    }
		return new_num;
	}

	/**
	 * 获取升级thk88 bin文件版本 文件版本存放位置：从bin文件头取得偏移0X204位置获取Bin文件的版本信息
	 */
	public int getNewTK88Version() {
		int tk88FileSize = 0, new_num = -1;
		byte[] File_buff = new byte[1536000];
		tk88FileSize = readNewBinFile(tk88BinPath, File_buff);
		
		byte[] new_version_tklib = new byte[4];

		if(tk88FileSize > 0)
		{
			// The version is taken from offsets 0x204 to 0x207, highest offset first.
			new_version_tklib[0] = File_buff[0x207];
			new_version_tklib[1] = File_buff[0x206];
			new_version_tklib[2] = File_buff[0x205];
			new_version_tklib[3] = File_buff[0x204];
			
			new_num = BytesUtil.bytes2Int(new_version_tklib);
		}else {
			Log.d(TAG,"don't find TK88 file !!");
	    }
		return new_num;
	}

	/**
	 * 获取SP板上 bin文件版本号
	 */
	public SpCommResult getOldBinVersion(byte mode) {
		// Returns getSpVersion's result unchanged. Callers must check returnCode, then
		// responseCode, before reading returnBytes.
		return getSpVersion(mode);
	}

	/**
	 * 获取SP板上 SP固件版本号
	 */
	public String getSPVersion() {
		int ret = ERROR_SPCOMM;
		byte data[] = new byte[3];
		// Fixed three-byte payload for main and sub command 0x00. It is sent through
		// PosService.packetComm, not the update channel.
		data[0] = (byte) 0xBE;
		data[1] = (byte) 0xEF;
		data[2] = (byte) 0xED;
		
		byte[] recvData = new byte[256];
		byte[] version = new byte[20];
		
		ret = mPos.packetComm(BASE_MAINCMD,(byte) 0x00,INDCATOR_REQUEST,data,3,recvData,3000);
		
		byte[] respCode = new byte[4];

		System.arraycopy(recvData, 0, respCode, 0, 4);
		// The response code is built from the first four reply bytes. Any nonzero value returns
		// "unknown".
		int resultCode = (respCode[0] << 24) + (respCode[1] << 16)
				+ (respCode[2] << 8) + respCode[3];

		if (resultCode != 0) {
			return "unknown";
		}

		// The next 20 reply bytes become the version string with the platform default charset. Any
		// zero padding stays in the string.
		System.arraycopy(recvData, 4, version, 0, 20);
		return new String(version);
	}

	/**
	 * 获取SP板上 指定bin文件版本号
	 */
	public SpCommResult getSpVersion(byte mode) {
		int ret = ERROR;
		byte[] sendData = new byte[1];
		byte[] recvData = new byte[256];
		SpCommResult mSCR = new SpCommResult();
		
		sendData[0] = mode;
		
		// This query always uses updateSpPacketComm, whatever oldCommAPI holds, with a 3-second
		// timeout.
		ret = mPos.updateSpPacketComm(BASE_MAINCMD, CMD_SP_VERSION, INDCATOR_REQUEST,sendData, 1, recvData, 3000);
		
		// The transport result is stored first, so callers can tell a failed exchange (negative
		// returnCode) from a rejected query (nonzero responseCode).
		mSCR.returnCode = ret;
		
		if(ret < OK)
		{
			return mSCR;
		}
		
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		mSCR.responseCode = ret;
		if(ret != OK)
		{
			return mSCR;
		}
		
		// Only the 4 bytes after the response code are kept as the version.
		byte[] versionSP = new byte[4];
		
		System.arraycopy(recvData, 4, versionSP, 0, 4);
        mSCR.returnBytes = versionSP;
        
		return mSCR;
	}

	/**
	 * 获取SP固件更新状态 return: true 需要执行检测升级，检测升级结束后，需要根据TK88升级标示判断是否需要执行第二次TK88版本升级
	 * false时，表示还有客户APK更新标识，或者还需要进行TK88第二次升级检测
	 */
	public boolean getSpFirmwareFlag() {
		boolean needCheckSPVersion = false;
		// "sp_update_flag" holds the build date stored by setSpFirmwareFlag. A missing value or
		// "0" means a check is needed.
		String saveDate = Settings.System.getString(mContext.getContentResolver(),"sp_update_flag");
		if (saveDate == null || saveDate.equals("0")) {
			needCheckSPVersion = true;
		} else {
			//saveDate -SaveBuildDate in compile
			//获取参数名为key的系统属性值，如果找不到，返回空字符串.key:要返回的系统属性名。返回值:参数名所对应的值
			String versionDate = SystemProperties.get("ro.build.date.utc");
			// 如果输入的升级版本日期与系统值不同则，执行SP升级
			if (null == versionDate || null == saveDate
					|| !versionDate.equals(saveDate)) {
				// A stored date that differs from the current ro.build.date.utc means the system
				// build changed since the last recorded check, so the check runs again.
				needCheckSPVersion = true;
			}
		}
		return needCheckSPVersion;
	}

	/**
	 * Save the date of firmware update value or 3rd app update value in db,
	 * value = 1 SP firmware update value + tk88 sp firmware update flag 为true
	 * 表明执行完SP 固件检查或升级，需要校验TK88版本升级情况 false表示还有其他升级项未进行，
	 */
	public boolean setSpFirmwareFlag(int value) {
		// A request with value 1 is refused while an update has failed or the TK88 check is
		// deferred. Other values skip this guard.
		if (value == 1 && mSpFirmwareFlag == false) {
			return false;
		}
		String versionDate = SystemProperties.get("ro.build.date.utc");
		
		if (null != versionDate) {
			// Storing the current build date makes getSpFirmwareFlag return false until the build
			// changes. The firmware flag is also reset to true.
			Settings.System.putString(mContext.getContentResolver(),"sp_update_flag", versionDate);
			mSpFirmwareFlag = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 升级SP固件 return:执行错误返回-1,
	 */
	private int runSpUpdate(byte fileType, byte[] mBinFileBuff, int mBinFileSize, String signBinPath) {
		// Send buffer holding a 4-byte header (phase, type, length high byte, length low byte)
		// plus at most 1024 data bytes.
		byte[] buff = new byte[1280];
		byte[] recvData = new byte[256];
		int ret = 0;
		int mSendPacketDatalen = 0;

		/* sbi or aai bin is 1024 bytes/send */
		int binFileBufferIndex = 0;
		int rd_len = mBinFileSize;
		// The image goes in 1024-byte blocks plus a tail. For example, 2500 bytes gives send_len 2
		// and send_len_last 452.
		int send_len = rd_len / 1024;
		int send_len_last = rd_len % 1024;
		/* SBI or AAI signed bin is 256 bytes/send */
		int signFileBufferIndex = 0;
		// The signature file is read into a 10240-byte buffer. A missing file aborts before
		// anything is sent.
		byte[] mSignedFileBuff = new byte[10240];
				
		int mSignedFileSize = readSignedFile(signBinPath,mSignedFileBuff);
		if(mSignedFileSize < 0)
		{
			return ERROR;
		}

		int rd_siglen = mSignedFileSize;
		// The signature goes in 256-byte chunks plus a tail. For example, 600 bytes gives 2 chunks
		// and 88 bytes.
		int send_siglen = rd_siglen / 256;
		int send_siglen_last = rd_siglen % 256;

		// Each pass sends one image packet, full block first and tail last. It may then send one
		// signature chunk.
		while ((send_len > 0) || (send_len_last != 0)) {
			if (send_len > 0) {
				// Only the first full block uses FW_UPDATE_BEGIN. An image shorter than 1024 bytes
				// is sent as a single DATA tail with no BEGIN.
				if (binFileBufferIndex == 0) // frist package send
				{
					buff[0] = FW_UPDATE_BEGIN;
					updateStatus = 11;
				} else {
					buff[0] = FW_UPDATE_DATA;
					updateStatus = 22;
				}

				buff[1] = fileType;
				buff[2] = HIBYTE(1024);
				buff[3] = LOBYTE(1024);
				mSendPacketDatalen = 1028;

				// Block n starts at byte n*1024 of the image buffer. The index is advanced before
				// the signature check below.
				System.arraycopy(mBinFileBuff, binFileBufferIndex * 1024,buff, 4, 1024);
				binFileBufferIndex ++;

				if (!oldCommAPI) {
					ret = mPos.updateSpPacketComm(FIRMUPDATE_MAINCMD,CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff,mSendPacketDatalen, recvData, time_out);
				} else {
					ret = oldPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff, mSendPacketDatalen, recvData, time_out);
				}
		        if(ret < OK)
		        {
		        	Log.d(TAG,"communication fault!----ret ="+ret);
			        return ERROR;
		        }
		        ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		        // A transport failure or a nonzero response code aborts the whole update with
		        // ERROR, and the end command is never sent.
		        if(ret != OK)
		        {
					Log.d(TAG,"download error!----ret="+ret);
			        return ERROR;
		        }
		        send_len--;
			} else if (send_len <= 0 && send_len_last > 0) {

				buff[0] = FW_UPDATE_DATA;
				buff[1] = fileType;
				// The tail length goes in the header. For 452 bytes, HIBYTE gives 0x01 and LOBYTE
				// gives 0xC4.
				buff[2] = HIBYTE(send_len_last);
				buff[3] = LOBYTE(send_len_last);
				updateStatus = 22;
				mSendPacketDatalen = send_len_last + 4;
				// The tail starts right after the last full block, because binFileBufferIndex
				// equals the number of full blocks sent.
				System.arraycopy(mBinFileBuff, binFileBufferIndex* 1024, buff, 4, send_len_last);
				
				if (!oldCommAPI) {
					ret = mPos.updateSpPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff,mSendPacketDatalen, recvData, time_out);
				} else {
					ret = oldPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE,INDCATOR_REQUEST, buff, mSendPacketDatalen,recvData, time_out);
				}
				if (ret < OK) {
					Log.d(TAG,"communication fault(last package)!----ret ="+ret);
					return ERROR;
				}
				
				ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
				if (ret != OK) {
					Log.d(TAG,"download error(last package)!----ret=" + ret);
					return ERROR;
				}
				send_len_last = 0;
			}
			
			// This reads as (index % 128 == 0) || (all image data sent). A signature chunk goes
			// out after every 128 full blocks and on the pass that finishes the image. With 2500
			// bytes, only the tail pass qualifies.
			if (((binFileBufferIndex % 128) == 0) || (send_len <= 0)&& (send_len_last == 0)) {

				/* signed file send */
				updateStatus = 33;
				// Full 256-byte signature chunks go first; the shorter remainder goes only after
				// they are used up.
				if (send_siglen > 0) {
					buff[0] = FW_UPDATE_SIG;
					buff[1] = fileType;
					buff[2] = HIBYTE(256);
					buff[3] = LOBYTE(256);
					mSendPacketDatalen = 260;
					System.arraycopy(mSignedFileBuff, signFileBufferIndex * 256,buff, 4, 256);
					
					if (!oldCommAPI) {
						ret = mPos.updateSpPacketComm(FIRMUPDATE_MAINCMD,CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff,mSendPacketDatalen, recvData, time_out);
					} else {
						ret = oldPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff, mSendPacketDatalen, recvData, time_out);
					}
					
					if (ret < OK) {
						return ERROR;
					}
					ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
					if (ret != OK) {
						return ERROR;
					}
					signFileBufferIndex++;
					send_siglen--;
				} else if (send_siglen <= 0 && send_siglen_last > 0) {

					buff[0] = FW_UPDATE_SIG;
					buff[1] = fileType;
					buff[2] = HIBYTE(send_siglen_last);
					buff[3] = LOBYTE(send_siglen_last);
					mSendPacketDatalen = send_siglen_last + 4;
					System.arraycopy(mSignedFileBuff, signFileBufferIndex* 256, buff, 4, send_siglen_last);
					
					if (!oldCommAPI) {
						ret = mPos.updateSpPacketComm(FIRMUPDATE_MAINCMD,CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, buff,mSendPacketDatalen, recvData, time_out);
					} else {
						ret = oldPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE,INDCATOR_REQUEST, buff, mSendPacketDatalen,recvData, time_out);
					}
					if (ret < OK) {
						Log.d(TAG,"check sign(last package) communication fault----ret ="+ret);
						return ERROR;
					}
					
					ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
					if (ret != OK) {
						Log.d(TAG,"check sign fault,ret= " + ret + ", signFileBufferIndex: " + signFileBufferIndex + ",FileType: " + buff[1]);
						return ERROR;
					}
					send_siglen_last = 0;
				}
			}
		}		
		// The end command's return value is not used. Only an accepted end command moves
		// updateStatus to 44, so a failure leaves the earlier status as the result.
		endRunUpdateDownload(fileType);
		return updateStatus;
	}

	/**
	 * 重启SP, 只有SBI模式才可执行该命令
	 */
	public int resetSPInSBI() {
		
		int ret = ERROR;
		byte[] buff = new byte[2];
		byte[] recvData = new byte[256];
		
		// The mode is queried first. A reset is sent only in mode 0x02; otherwise ERROR is
		// returned without sending anything.
		int mStatus = checkSPStatus();
		
		if(mStatus == 0x02)
		{
			if (!oldCommAPI) {
				// Sent as a broadcast with zero payload length, so buff's contents are not used.
				// On the oldPacketComm path no reply is read.
				ret = mPos.updateSpPacketComm(BASE_MAINCMD, CMD_GET_RESET, INDCATOR_BROADCAST, buff, 0, recvData, time_out);
			} else {
				ret = oldPacketComm(BASE_MAINCMD, CMD_GET_RESET, INDCATOR_BROADCAST, buff, 0, recvData, time_out);
			}
		}
		
		return ret;
	}

	/**
	 * 读取签名文件 return：检查签名文件是否存在，存在返回size >0
	 */
	public int readSignedFile(String signedFilePath, byte[] signFileBuff) {

		File file = new File(signedFilePath);
		if (!file.exists()) {
			return ERROR;
		}
		try {

			FileInputStream fis = new FileInputStream(file);
			// The size comes from available() before reading. runSpUpdate chunks the signature by
			// this value.
			int signfileSize = fis.available();

			while (fis.read(signFileBuff) > 0) {
				// each read refills signFileBuff from its start
			}
			fis.close();
			return signfileSize;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ERROR;
	}

	/**
	 * 读取bin文件 return：检查bin文件是否存在，存在返回size >0
	 */
	public int readNewBinFile(String binPath, byte[] FileBuff) {
		File file = new File(binPath);

		if (!file.exists()) {
			return ERROR;
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			// Returns the file system length. The contents come from a single read call into
			// FileBuff. A missing file or an exception gives ERROR.
			int len = (int) file.length();

			fis.read(FileBuff);

			fis.close();
			return len;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ERROR;
	}

	/**
	 * 启动SP AAI模式
	 */
	public int startSP_SBI_2_AAI() {
		int ret = ERROR;
		byte[] outData = new byte[256];
					
		if (!oldCommAPI) 
		{
			// Broadcast with no payload and a 1-second timeout, so the oldPacketComm path returns
			// right after writing.
			ret = mPos.updateSpPacketComm(BASE_MAINCMD, CMD_BOOT_AAI, INDCATOR_BROADCAST, null, 0, outData, 1000);
		}else 
		{
			ret = oldPacketComm(BASE_MAINCMD, CMD_BOOT_AAI, INDCATOR_BROADCAST, null, 0, outData, 1000);
		}
		try {
			// Pauses 600 ms before returning, so the next command is not sent immediately after
			// the mode switch.
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 设置上电通知SP发送状态标志
	 */
	public void setSpUpdateEnable(boolean enable) {
		mPos.setSpUpdateEnable(enable);
	}

	/**
	 * Reads the SBI image and sends it with its signature.
	 */
	public int update_sbi() {
		int sbiFileSize = 0, ret = ERROR;
		byte[] File_buff = new byte[1536000];

		sbiFileSize = readNewBinFile(this.sbiBinPath, File_buff);
		// A missing or empty file leaves ret at ERROR and does not touch mSpFirmwareFlag.
		if (sbiFileSize > 0) {

			ret = runSpUpdate(E_IMG_SBI, File_buff, sbiFileSize,this.sbiSignBinPath);

			// Any result other than 44 clears mSpFirmwareFlag, so setSpFirmwareFlag(1) will refuse
			// to record this build.
			if (ret != 44) {
				mSpFirmwareFlag = false;
			}
		}
		return ret;
	}

	public int update_aai() {
		int aaiFileSize = 0, ret = ERROR;
		byte[] File_buff = new byte[1536000];

		aaiFileSize = readNewBinFile(this.aaiBinPath, File_buff);
		if (aaiFileSize > 0)
		{
			// Same flow as update_sbi, for the AAI image and its signature.
			ret = runSpUpdate(E_IMG_AAI, File_buff, aaiFileSize,this.aaiSignBinPath);

			if (ret != 44) {
				mSpFirmwareFlag = false;
			}
		}
		return ret;
	}

	public int update_fontlib() {
		int fontFileSize = 0, ret = ERROR;
		byte[] File_buff = new byte[1536000];
		fontFileSize = readNewBinFile(this.fontBinPath, File_buff);

		if (fontFileSize > 0)
		{
			// Same flow for FontLib. A failure clears mSpFirmwareFlag the same way.
			ret = runSpUpdate(E_IMG_Fontlib, File_buff, fontFileSize,this.fontSignBinPath);

			if (ret != 44) {
				mSpFirmwareFlag = false;
			}
		}
		return ret;
	}

	public int update_tk88() {
		int tk88FileSize = 0, ret = ERROR;
		byte[] File_buff = new byte[1536000];
		tk88FileSize = readNewBinFile(this.tk88BinPath, File_buff);

		if (tk88FileSize > 0) {
			// For TK88, a 44 result may also come with mTK88NeedReboot set by the end command.
			ret = runSpUpdate(E_IMG_TK88, File_buff, tk88FileSize, tk88SignBinPath);

			if (ret != 44) {
				mSpFirmwareFlag = false;
			}
		}
		return ret;
	}

	/**
	 * 通知SP进行固件升级，并等待SP响应准备完成 return:如果错误 返回-1 等待超时 返回-1 return 失败 -1
	 */
	public int updateHandShake(byte mImgType) {
		int ret = ERROR;
		byte[] mHandShake = new byte[2];
		// Handshake payload: the FW_UPDATE_REQ phase and the image type.
		mHandShake[0] = FW_UPDATE_REQ;
		mHandShake[1] = mImgType;
		byte[] recvData = new byte[256];
		//循环20次，直到返回，否则超时退出
		for (int i = 0; i < 20; i++) {
			if (!oldCommAPI) {
				// Up to 20 attempts, each with time_out (2000 ms by default). Success needs both a
				// transport result of 0 or more and a zero response code. Any other result moves
				// on to the next attempt.
				ret = mPos.updateSpPacketComm(FIRMUPDATE_MAINCMD,CMD_FIRMWARE_UPDATE, INDCATOR_REQUEST, mHandShake, 2,recvData, time_out);
			} else {
				ret = oldPacketComm(FIRMUPDATE_MAINCMD, CMD_FIRMWARE_UPDATE,INDCATOR_REQUEST, mHandShake, 2, recvData,time_out);
			}
			if (ret >= OK) {
				//SPI FAILED RESPONSE CODE 4BYTES
				ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
				if(ret == 0) 
				{
					return OK;
				}
			}
		}
		return ERROR;
	}

	/*
	 ** high byte tranfer
	 */
	public byte HIBYTE(int x) {
		// The cast keeps only the low 8 bits of x >> 8. For example, HIBYTE(1024) is 0x04 and
		// LOBYTE(1024) is 0x00.
		return (byte) ((x >> 8) & 0xffff);
	}

	/*
	 ** low byte tranfer
	 */
	public byte LOBYTE(int x) {
		return (byte) x;
	}
	
	/**
	 * 协议通信 return:返回数据通信失败 -1
	 */
	public int oldPacketComm(byte mainCmd, byte subCmd, byte indicator,byte[] inData, int inDataLen, byte[] outData, int timeout) {
		// A frame adds 12 bytes to the payload (STX, 2 length bytes, 4 header bytes, ETX, 4 CRC
		// bytes), so inDataLen + 20 leaves room.
		byte[] sendData = new byte[inDataLen + 20];
		int sendLen = 0;
		byte[] retData = null;
		byte[] remData = null;
		byte[] allData = null;
		int dataLen = 0;
		int remLen = 0;
		int ret = 0;

		sendLen = makePacket(mainCmd, subCmd, indicator, (byte) 0x00, inData,inDataLen, sendData);

		// Flushing before the write stops stale bytes from being taken as the start of this reply.
		mPos.FlushSpCommPort();

		ret = WriteSpCommPort(sendData, sendLen, timeout);
		if (ret < 0) {
			return ret;
		}

		// A broadcast has no reply, so the write alone decides the result.
		if (indicator == INDCATOR_BROADCAST) {
			return 0;
		}

		retData = new byte[5];
		// First reads STX and the 2-byte big-endian length, then the rest of the frame.
		ret = ReadSpCommPort(retData, 3, timeout);
		if (ret < 0) {
			return ret;
		} else if (ret != 3) {
			return ERROR_SPCOMM_LEN;
		} else if (retData[0] != STX) {
			return ERROR_SPCOMM_STX;
		}

		dataLen = (((retData[1] & 0xff) << 8) | (retData[2]) & 0xff);
		// The length covers the 4 header bytes plus the payload. The payload must hold at least a
		// 4-byte response code, so at least 8.
		if (dataLen < 8) {
			return ERROR_SPCOMM_LEN2;
		}

		// What remains is the counted bytes plus ETX plus the 4 CRC bytes. For example, dataLen 12
		// gives remLen 17 and a 20-byte frame.
		remLen = dataLen + 1 + 4;
		remData = new byte[remLen];
		ret = ReadSpCommPort(remData, remLen, timeout);
		if (ret < 0) {
			return ret;
		} else if (ret != (remLen)) {
			return ERROR_SPCOMM_LEN3;
		}

		allData = new byte[3 + remLen];
		System.arraycopy(retData, 0, allData, 0, 3);
		System.arraycopy(remData, 0, allData, 3, remLen);

		ret = verifyPacket(mainCmd, subCmd, indicator, (byte) 0x00, allData,
				3 + remLen, outData);
		// verifyPacket returns the number of payload bytes copied into outData. Fewer than 4 means
		// the reply has no full response code.
		if (ret < 0) {
			return ret;
		} else if (ret < 4) {
			return ERROR_SPCOMM_RESPCODE_LEN;
		}

		return ret;
	}

	/**
	 * 封包
	 */
	private int makePacket(byte mainCmd, byte subCmd, byte indcator,
			byte seqNo, byte[] inData, int inDataLen, byte[] outData) {
		int index = 0;
		// The length field counts mainCmd, subCmd, indicator and sequence number plus the payload.
		int dataLen = 4 + inDataLen;
		CRC32 crc32 = null;
		long crcValue = 0;

		outData[index++] = STX;
		outData[index++] = (byte) ((dataLen >> 8) & 0xff);
		outData[index++] = (byte) (dataLen & 0xff);

		outData[index++] = mainCmd;
		outData[index++] = subCmd;
		outData[index++] = indcator;
		outData[index++] = seqNo;

		if (inDataLen > 0) {
			System.arraycopy(inData, 0, outData, index, inDataLen);
		}
		index += inDataLen;

		outData[index++] = ETX;

		// CRC32 over everything after STX, big-endian
		crc32 = new CRC32();
		crc32.update(outData, 1, index - 1);
		crcValue = crc32.getValue();

		outData[index++] = (byte) ((crcValue >> 24) & 0xff);
		outData[index++] = (byte) ((crcValue >> 16) & 0xff);
		outData[index++] = (byte) ((crcValue >> 8) & 0xff);
		outData[index++] = (byte) ((crcValue) & 0xff);

		// The frame length is inDataLen + 12. For example, a 4-byte payload gives a 16-byte frame.
		return index;
	}

	/**
	 * 验证返回数据包
	 */
	private int verifyPacket(byte mainCmd, byte subCmd, byte indcator,byte seqNo, byte[] inData, int inDataLen, byte[] outData) {
		int index = 0;
		byte[] oldCRC = null;
		byte[] crc = null;
		CRC32 crc32 = null;
		long crcValue = 0;

		// Skips STX and the two length bytes; those were already checked by oldPacketComm.
		index += 3;

		if (inData[index] != mainCmd) {
			return ERROR_SPCOMM_CMD;
		}
		index += 1;
		if (inData[index] != subCmd) {
			return ERROR_SPCOMM_SUBCMD;
		}
		index += 1;
		// A reply must carry the response indicator whatever indicator the request used.
		if (inData[index] != INDCATOR_REPONSE) {
			return ERROR_SPCOMM_IND;
		}
		index += 1;
		if (inData[index] != seqNo) {
			return ERROR_SPCOMM_SEQ;
		}
		index += 1;

		crc32 = new CRC32();
		// The CRC covers bytes 1 to inDataLen - 6: the length field through ETX. This matches the
		// range makePacket uses.
		crc32.update(inData, 1, inDataLen - 5);
		crcValue = crc32.getValue();

		crc = new byte[4];
		crc[0] = (byte) ((crcValue >> 24) & 0xff);
		crc[1] = (byte) ((crcValue >> 16) & 0xff);
		crc[2] = (byte) ((crcValue >> 8) & 0xff);
		crc[3] = (byte) ((crcValue) & 0xff);

		if (inData[inDataLen - 5] != ETX) {
			return ERROR_SPCOMM_ETX;
		}

		oldCRC = Arrays.copyOfRange(inData, inDataLen - 4, inDataLen);
		if (!Arrays.equals(crc, oldCRC)) {
			return ERROR_SPCOMM_CRC;
		}

		// The payload starts at byte 7 and is inDataLen - 12 bytes long. A 20-byte frame copies 8
		// bytes: a 4-byte response code and 4 data bytes.
		if (inDataLen > (12) && outData != null) {
			System.arraycopy(inData, 7, outData, 0, inDataLen - 12);
		}

		return inDataLen - 12;
	}

	/**
	 * 读串口数据
	 */
	private int ReadSpCommPort(byte[] value, int len, int timeout) {
		int ret;
		// Scratch buffer for each read call. Bytes beyond the requested length are clipped when
		// copied into value.
		byte[] buff = new byte[len + 30];
		int readn = 0;
		long t1 = System.currentTimeMillis(), t2 = 0;
		
		while (true) {
			// Only the still-missing bytes are requested. An error from the port returns the count
			// read so far, which the caller compares with the expected length.
			ret = mPos.ReadSpCommPort(buff, len - readn);

			if (ret < 0) {
				return readn;
			} 
			else if (ret > 0)
			{
				if ((readn + ret) > len)
				{
					System.arraycopy(buff, 0, value, readn, len - readn);
				}
				else
				{
					System.arraycopy(buff, 0, value, readn, ret);
				}		
				readn += ret;
			
			if (readn >= len)
				break;
			}

			// Reads of zero bytes keep looping until the elapsed time exceeds timeout, which gives
			// ERROR_SPCOMM_RDTIMEO.
			t2 = System.currentTimeMillis();
			if (t2 - t1 > timeout) {
				return ERROR_SPCOMM_RDTIMEO;
			}
		}
		return readn;
	}

	/**
	 * 写串口数据
	 */
	private int WriteSpCommPort(byte[] value, int len, int timeout) {
		int ret;
		int written = 0;
		byte[] subValue = null;
		
		long t1 = System.currentTimeMillis();
	
		long t2 = 0;
	
		while (true) {
		
			// After a partial write, only the unwritten remainder is passed again. A negative
			// result gives ERROR_SPCOMM_WRITE, and running past timeout gives
			// ERROR_SPCOMM_WRTIMEO.
			subValue = BytesUtil.subBytes(value, written, len - written);
			ret = mPos.WriteSpCommPort(subValue, len - written);

			if (ret < 0) {
				return ERROR_SPCOMM_WRITE;
			}

			written += ret;
			if (written == len) {
				break;
			}

			t2 = System.currentTimeMillis();
			if (t2 - t1 > timeout) {
				return ERROR_SPCOMM_WRTIMEO;
			}
		}
		return written;
	}

	private void logHex(String tag, byte[] bytes, int len) {
		// The length is clamped to the array size before the bytes are turned into hex.
		len = Math.min(bytes.length, len);
		String str = BytesUtil.bytes2HexString(BytesUtil.subBytes(bytes, 0, len));
		Log.d(TAG, "" + tag + str);
	}

	// KEK 证书索引更新
	public static final String[] mKEK = {
			"100##partnera-partnerb##KEK_PLACEHOLDER_100",
			"102##partnerc-partnerd##KEK_PLACEHOLDER_102",
			"103##partnerc-partnerb##KEK_PLACEHOLDER_103", };

	/**
	 * Entry i is the key paired with mKEK[i]. setKEK takes the index and alias from the first two
	 * "##" fields of that string.
	 */
	public static final byte[][] mKEKkey = {
			{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },// KEK:100
			{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },// KEK:102
			{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } // KEK:103
	};

	// KEK update value
	public void updateKEK() {
		// A full success records ro.build.version.hics in cpos.info. Any failure clears the
		// aliases again and records nothing.
		if (setKEK()) {
			boolean ret = saveUpdateKEKValue();// save update value
			Log.d(TAG,"####  updateKEK() success !!!!, and save update value = "+ ret);
		} else {
			clearKEKAlias(); // If update KEK error
			Log.d(TAG,"####  updateKEK() faild !!!!clear KEK , don't save update value!");
		}
	}

	private boolean setKEK() {
		int index = -1;

		// All aliases are cleared before any key is written. If clearing fails, nothing is
		// written.
		boolean flag = clearKEKAlias();
		if (flag)// Clear old KEK
		{
			for (int i = 0; i < this.mKEK.length; i++) {
				String[] message = mKEK[i].split("##");
				index = Integer.parseInt(message[0]);
				Log.d(TAG,"index = " + index);
				// Each entry writes its key, then its alias. The first failure stops the loop with
				// false, leaving the entries already written in place.
				flag = writeKEKKey(index, mKEKkey[i]);

				if (flag)// write new KEK key
				{
		
					flag = writeKEKAlias(index, message[1]);// write new KEK
															// alias after
															// KEKkey
				} else {
					return false;
				}

				if (!flag) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	private boolean writeKEKKey(int index, byte[] keyKEK) {
		boolean flag = false;
		byte[] recvData = new byte[256];
		int keyLen = keyKEK.length;
		Log.d(TAG,"writeKEKKey keyLen = " + keyLen);

		// 28-byte payload: the index, 0x02, 0x00, the key length, then the key bytes. A 16-byte
		// key fills bytes 4 to 19 and the rest stay zero.
		byte[] sendData = new byte[28];

		sendData[0] = (byte) (index & 0xff);
		sendData[1] = 0x02;
		sendData[2] = 0x00;
		sendData[3] = (byte) (keyLen & 0xff);
		System.arraycopy(keyKEK, 0, sendData, 4, keyLen);
		int ret = mPos.packetComm((byte) 0xA3, (byte) 0x03, INDCATOR_REQUEST, // provision
																			// key
				sendData, 28, recvData, 2000);

		if (ret < OK) {
			return false;
		}
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		
		if (ret == OK) {
			flag = true;
		}
		Log.d(TAG,"writeKEKKey = " + flag);
		return flag;
	}

	private boolean writeKEKAlias(int index, String keyKEKalias) {
		boolean flag = false;
		byte[] recvData = new byte[256];

		// The length byte counts String characters while the payload holds getBytes() output. The
		// two agree for ASCII aliases.
		int aliasLen = keyKEKalias.length();
		byte[] keyAlias = keyKEKalias.getBytes();

		byte[] sendData = new byte[3 + aliasLen];

		// Alias payload: 0x03, the index, the alias length, then the alias bytes, sent as main
		// 0xA3 sub 0x18.
		sendData[0] = 0x03;
		sendData[1] = (byte) (index & 0xff);
		sendData[2] = (byte) (aliasLen & 0xff);
		System.arraycopy(keyAlias, 0, sendData, 3, aliasLen);
		int ret = mPos.packetComm((byte) 0xA3, (byte) 0x18, INDCATOR_REQUEST, // provision
																			// key
				sendData, 3 + aliasLen, recvData, 2000);

		if (ret < OK) {
			return false;
		}
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		
		if (ret == OK) {
			flag = true;
		}

		Log.d(TAG,"writeKEKAlias = " + flag);
	
		return flag;
	}

	private boolean clearKEKAlias() {
		boolean flag = false;
		int ret;
		byte[] recvData = new byte[256];
		// Payload {0x01, 0x00} under main 0xA3 sub 0x1a. Only a zero response code counts as
		// cleared.
		byte sendData[] = new byte[] { 0x01, 0x00 };

		ret = mPos.packetComm((byte) 0xA3, (byte) 0x1a, INDCATOR_REQUEST, // provision
																		// key
																		// alias
				sendData, 2, recvData, 2000);

		if (ret < OK) {
			return false;
		}
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
		
		if (ret == OK) {
			flag = true;
		}
		
		return flag;
	}

	public boolean checkCertificate() {
		int ret;
		byte[] recvData = new byte[256];
		byte[] acquirerVersion = new byte[8];
		String hi98Acquirer = SystemProperties.get("ro.hics.acquirer.version");
		
		ret = mPos.packetComm((byte) 0xA2, (byte) 0x05, INDCATOR_REQUEST, // get acquirer version
				null, 0, recvData, 2000);

		if (ret < OK) {
			return false;
		}
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
			
		if (ret == OK) {
			// Eight bytes starting at offset 5 (after the 4-byte response code and one more byte)
			// are read as ASCII. They must equal the ro.hics.acquirer.version property exactly.
			String acquirerVer = bytesToAscii(BytesUtil.subBytes(recvData, 5, 8));
			if (acquirerVer.equals(hi98Acquirer)) {
				return true;
			}
		}
		return false;
	}

	private String bytesToAscii(byte[] bytes) {
		return BytesUtil.bytesToAscii(bytes, 0, bytes.length);
	}

	// Read cpos info value
	private boolean readUpdateKEKStatus() {
		boolean needUpdate = false;
		try {
			String versionDate = null;
			String saveDate = null;
			// An update is needed when cpos.info is missing or its first line differs from
			// ro.build.version.hics. An exception leaves whatever value was set before it.
			File file = new File("/data/system/cpos.info");
			if (!file.exists()) {
				needUpdate = true;
			} else {
				BufferedReader br = new BufferedReader(new FileReader(file));
				saveDate = br.readLine();
				br.readLine();
				versionDate = SystemProperties.get("ro.build.version.hics");
				if (null == versionDate || null == saveDate
						|| !versionDate.equals(saveDate)) {
					needUpdate = true;
				}
				br.close();
			}
		} catch (Exception e) {

		}
		return needUpdate;
	}

	// save cpos info value
	private boolean saveUpdateKEKValue() {
		try {
			File file = new File("/data/system/cpos.info");
			if (!file.exists()) {
				file.createNewFile();
			}
			String version = SystemProperties.get("ro.build.version.hics");
			if (null == version) {
				return false;
			}
			// PrintWriter replaces the file's contents with the version and no newline, which
			// readLine in readUpdateKEKStatus returns whole.
			PrintWriter pw = new PrintWriter(file);
			pw.write(version);
			pw.flush();
			pw.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public void whetherNeedRebootToInstall3rdApk()
	{
		 // Asks the board for its check value first, then, after 100 ms, looks for the third-party
		 // app marker file.
		 boolean spStatus = getSPCheckValue();
		 
		 try {
  		    Thread.sleep(100);
  		} catch (InterruptedException e) {
  			e.printStackTrace();
  		}
		 boolean isReboot = isCreatInstallApkFile();
		 
		 // Reboots when the board check is true and no thirdApp.info exists, or when the TK88 end
		 // command asked for a reboot.
		 if ((spStatus && !isReboot) || mTK88NeedReboot) {
			 PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		     powerManager.reboot(null);
		 }
		 
		 // The sleep-mode command is sent after the reboot decision.
		 setSPSleepMode();
		
	}
	
	// Save install value
			private boolean saveInstallValue(byte[] mBytes) {
			
				String spStatusFile = "/data/system/spStatusFile.info";
				try {
					File file = new File(spStatusFile);
					// Only the first result is recorded. If spStatusFile.info already exists, it
					// is left untouched and false is returned.
					if (file.exists()) {
						return false;
					}
					file.createNewFile();
					
					String statusData = BytesUtil.bytes2HexString(mBytes);
					
					if (null == statusData) {
						return false;
					}
					PrintWriter pw = new PrintWriter(file);
					pw.write(statusData);
					pw.flush();
					pw.close();
				} catch (Exception e) {
					return false;
				}
				return true;
			}
	
			private boolean isCreatInstallApkFile() {

				boolean haveFile = false;
				String appInfoFile = "/data/system/thirdApp.info";
				try {
					File file = new File(appInfoFile);
					if (file.exists()) {
						haveFile = true;
					} else {
						haveFile = false;
					}
				} catch (Exception e) {
					Log.d(TAG," isInstallApk:" + e.getMessage());
				}
				return haveFile;
			}
			
			
			private boolean getSPCheckValue() {
				boolean getStatus = false;
				int ret = ERROR;
				byte[] sendData = new byte[1];
				sendData[0] = 0x07;
				byte[] outData = new byte[256];
							
				// This query always goes through oldPacketComm, whatever oldCommAPI holds: main
				// 0xa2, sub 0x09, payload 0x07.
				ret = oldPacketComm((byte)0xa2,(byte)0x09,INDCATOR_REQUEST,sendData,1,outData,2000);
				
				if(ret < OK){
					
					// A transport failure falls back to the saved "hi98_launcher_flag" setting,
					// treating a missing value as 1, which gives true.
					if(Settings.System.getInt(mContext.getContentResolver(), "hi98_launcher_flag", 0x01) == 0x01) {
						getStatus = true;
					} else {
						getStatus = false;
					}
					return getStatus;
					
				}
				//SPI FAILED RESPONSE CODE 4BYTES
				ret = BytesUtil.bytes2Int(BytesUtil.subBytes(outData, 0, 4));
		
				if(ret == OK)
				{
					// With a zero response code, reply bytes 5 and 6 decide the result. A match
					// records the whole reply as hex and sets the setting to 1; anything else sets
					// it to 0.
					if (outData[5] == 0x01 && outData[6] == 0x29) {
						saveInstallValue(outData);
						Settings.System.putInt(mContext.getContentResolver(), "hi98_launcher_flag", 1);
						getStatus = true;
					} else {
						
						Settings.System.putInt(mContext.getContentResolver(), "hi98_launcher_flag", 0);
					
						getStatus = false;
					}
				
					return getStatus;
				}
				else {
					// A nonzero response code falls back to the saved setting, the same way as a
					// transport failure.
					if(Settings.System.getInt(mContext.getContentResolver(), "hi98_launcher_flag", 0x01) == 0x01) {
						getStatus = true;
					} else {
						getStatus = false;
					}
					return getStatus;	
				}
				
			}
			
			/*
			 ** 设置SP休眠模式, 返回SP响应码
			 */
			private int setSPSleepMode() {
				int ret = ERROR;
				byte[] outData = new byte[256];
				byte[] sleepData = new byte[4];
				
				sleepData[0] = 0x00;
				sleepData[1] = 0x00;
				sleepData[2] = 0x00;
				sleepData[3] = 0x00;
				
				// Sends four zero bytes under sub command 0x06. The transport result is replaced
				// by the response code from the first four reply bytes.
				ret = oldPacketComm(BASE_MAINCMD, (byte) 0x06, INDCATOR_REQUEST,sleepData, 4, outData, 1000);
				ret = BytesUtil.bytes2Int(BytesUtil.subBytes(outData, 0, 4));
				
				return ret;
		
				}
							
			
}
