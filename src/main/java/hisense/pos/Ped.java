/*
 * Sends PIN requests to the "pos" system service through one shared instance, using packetComm,
 * and turns each reply status into a PED_* code. PedPin is the main path: it builds either a
 * length-prefixed offline-PIN frame or a fixed 36-byte PIN-block frame, then reads a 4-byte status
 * from the reply. On success it copies the result bytes out. Each PedPin outcome is also stored in
 * lastResultCode, which Ped_GetErrCode returns, so read it right after the call it belongs to.
 */
package hisense.pos;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import cn.com.melvono.pos.BytesUtil;
import cn.com.melvono.pos.PosManager;

public class Ped
{
	private static final String LOG_TAG = "keyboard";
	/**
	 * Created by the first getInstance call and reused after that; later calls ignore the context
	 * they pass.
	 */
	private static Ped mPed = null;  
	private PosManager mPosManager;
	/**
	 * Last status kept by PedPin: usually a PED_* code, but on a transport failure or an unlisted
	 * status it holds the raw value while PedPin returns PED_ERROR.
	 */
	private int lastResultCode = 0;
	
	private static final byte INDCATOR_REQUEST = 0x2F;
	private static final byte INDCATOR_REPONSE = (byte)0x8F;
	private static final byte INDCATOR_BROADCAST = (byte)0xFF;
	private static final byte PED_INIT_MAINCMD = 0x00;
    private static final byte PED_INIT_SUBCMD = 0x00;
	private static final byte PED_MAINCMD = (byte)0xA3;
	private static final byte PED_CMD_DOWNLOADMAINKEY = 0x03 ; 
	private static final byte PED_CMD_DOWNWORKKEY = 0x06 ;   
	private static final byte PED_CMD_GETPINBLOCK = 0x07 ;   
	private static final byte PED_CMD_GETMAC  = 0x08 ;   
	private static final byte PED_CMD_ENCRYPTRACK  =  0x09;  
	private static final byte PED_CMD_ENCRYBYAPPOINTKEY = 0x10 ;
	
	private static final byte PED_OFFLINEPIN_MAINCMD = (byte)0xA4;
	
	private static final byte PED_CMD_WRITE_OFFLINEPIN = 0x01;
	public static final int PED_FAIL                   =    -10400;
	public static final  int PED_REQUESTPKGLEN_ERROR =   -10411	;
	public static final  int PED_WKKEYCHECK_ERROR    =    -10410 ;
	public static final  int PED_KEYLENMISMATCH_ERROR =    -10409 ;
	public static final  int PED_REQUEST_ERROR        =    -10408 ;
	public static final  int PED_MAINKEYCHECK_ERROR   =    -10407 ;
	public static final  int PED_KEYNOTEXIST_ERROR    =    -10406 ;
	public static final  int PED_CANCEL_ERROR         =    -10405 ;
	public static final  int PED_NULLINPUT_ERROR      =    -10404 ;
	public static final  int PED_TIMEOUT_ERROR        =    -10403 ;
	public static final  int PED_PARAM_ERROR          =    -10402 ;
	public static final  int PED_ERROR				  =    -10401 ;
	public static final  int PED_OK                   =    0  ;
	
	private Ped(Context context) {
		// Looks the service up by the name "pos"; every command in this class goes through it.
		mPosManager = (PosManager)context.getSystemService("pos");
	}
		
	public static Ped getInstance(Context context) {
		if (mPed == null) {
			mPed = new Ped(context);
		}
		
		return mPed;
	}
	
	public int Ped_GetErrCode() {
		return lastResultCode;
	}
	
	public int PedPin(byte Mode,byte[] pszPAN,byte ucMinPINLen,byte ucMaxPINLen,
			int usTimeOut,byte ucKeyIndex,byte ucDesType,byte[] mPinData,String pwString) {
		// An empty PIN string is rejected before anything is sent.
		if(pwString.length()<=0) return PED_NULLINPUT_ERROR;
		// Mode 0x02 takes the offline-PIN path below; every other mode builds the PIN-block
		// request further down.
		if(Mode==0x02){
			int iPinDataLen=pwString.getBytes().length;
			// The frame is one length byte followed by the PIN bytes, e.g. "1234" gives 5 bytes:
			// the value 4, then the bytes of the four characters.
			byte[] pinSendData=new byte[iPinDataLen+1];
			pinSendData[0]=(byte)iPinDataLen;
			System.arraycopy(pwString.getBytes(), 0, pinSendData, 1, iPinDataLen);
			byte[] recvData = new byte[256];
			try {
				int ret = mPosManager.packetComm(PED_OFFLINEPIN_MAINCMD, PED_CMD_WRITE_OFFLINEPIN, INDCATOR_REQUEST, 
					     pinSendData, 1+iPinDataLen, recvData, 1000);
				
				// A negative packetComm result is a transport failure: the raw value is kept for
				// Ped_GetErrCode, but the caller gets PED_ERROR.
				if (ret < 0) {
					lastResultCode = ret;
					return PED_ERROR;
				}
				// Fewer than 4 reply bytes leaves no status word to read.
				if(ret<4){
					lastResultCode = PED_ERROR;
					return lastResultCode;
				}
				// The first four reply bytes are the device status; the chain below maps the known
				// statuses 0, 2, 3, 4, 16, 21 and 68 to PED_* codes.
				ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
				if(ret == 0) 
				{
					lastResultCode = 0;
					return lastResultCode;
				}		
				else if(ret == 2)
				{
					lastResultCode = PED_REQUEST_ERROR;
					return lastResultCode;
				}
				else if(ret == 3)
				{
					lastResultCode = PED_PARAM_ERROR;
					return lastResultCode;
				}
				else if(ret == 4)
				{
					lastResultCode = PED_REQUESTPKGLEN_ERROR;
					return lastResultCode;
				}
				else if(ret ==16)
				{
					lastResultCode = PED_KEYNOTEXIST_ERROR;
					return lastResultCode;
				}
				else if(ret ==21)
				{
					lastResultCode = PED_WKKEYCHECK_ERROR;
					return lastResultCode;
				}
				else if(ret ==68)
				{
					lastResultCode = PED_KEYLENMISMATCH_ERROR;
					return lastResultCode;
				}
				else
				{
					// An unlisted status is kept raw in lastResultCode while PED_ERROR is
					// returned.
					lastResultCode = ret;
					return PED_ERROR;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				// A failed remote call falls through to return PED_ERROR.
				lastResultCode = PED_ERROR;
			}
			return lastResultCode;
		}
		StringBuilder builder = new StringBuilder();
		// Right-pads the PIN with '0' to 16 characters, e.g. "1234" becomes "1234" plus twelve
		// zeros; a PIN of 16 or more characters gets no padding, and only its first 16 bytes are
		// sent.
		for (int i = 0; i < 16 - pwString.length(); i++) {
			builder.append("0");
		}
		String strPinData16 = pwString + builder.toString();
		
		// The 36-byte request holds the key index minus 1 at byte 0, the PIN length at byte 1, the
		// padded PIN at bytes 2 to 17, Mode at byte 18, the first 16 bytes of pszPAN at bytes 19
		// to 34 and ucDesType minus 1 at byte 35. So ucKeyIndex 1 goes out as 0, and pszPAN must
		// hold at least 16 bytes.
		byte[] sendData = new byte[36];
		sendData[0] = (byte)(ucKeyIndex-1);  
		sendData[1] = (byte)(pwString.length());			
		System.arraycopy(strPinData16.getBytes(), 0, sendData, 2, 16);		
		sendData[18] = Mode;					
		System.arraycopy(pszPAN, 0, sendData, 19, 16);			
		sendData[35] = (byte)(ucDesType-1);										
		byte[] recvData = new byte[256];
			try {
				int ret = mPosManager.packetComm(PED_MAINCMD, PED_CMD_GETPINBLOCK, INDCATOR_REQUEST, 
						     sendData, 36, recvData, 1000);
				
				if (ret < 0) {
					lastResultCode = ret;
					return PED_ERROR;
				}
				if(ret<4){
					lastResultCode = PED_ERROR;
					return lastResultCode;
				}
				// Same status mapping as the offline path, except that status 0 also copies the
				// result out.
				ret = BytesUtil.bytes2Int(BytesUtil.subBytes(recvData, 0, 4));
				if(ret == 0) 
				{
					// ucDesType 0x03 yields a 16-byte result and any other type an 8-byte one,
					// read after the 4-byte status; mPinData must be at least that long.
					if(ucDesType==0x03){
						System.arraycopy(recvData, 4, mPinData, 0, 16);
					}else{
						System.arraycopy(recvData, 4, mPinData, 0, 8);
					}
					lastResultCode = 0;
					return lastResultCode;
				}		
				else if(ret == 2)
				{
					lastResultCode = PED_REQUEST_ERROR;
					return lastResultCode;
				}
				else if(ret == 3)
				{
					lastResultCode = PED_PARAM_ERROR;
					return lastResultCode;
				}
				else if(ret == 4)
				{
					lastResultCode = PED_REQUESTPKGLEN_ERROR;
					return lastResultCode;
				}
				else if(ret ==16)
				{
					lastResultCode = PED_KEYNOTEXIST_ERROR;
					return lastResultCode;
				}
				else if(ret ==21)
				{
					lastResultCode = PED_WKKEYCHECK_ERROR;
					return lastResultCode;
				}
				else if(ret ==68)
				{
					lastResultCode = PED_KEYLENMISMATCH_ERROR;
					return lastResultCode;
				}
				else
				{
					lastResultCode = ret;
					return PED_ERROR;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				lastResultCode = PED_ERROR;
			}
		return lastResultCode;
	}
	
	public   void logHex(String tag, byte[] bytes, int len) {
	     // Clamps len to the array length, so a larger count logs the whole array instead of
	     // failing.
	     len = Math.min(bytes.length, len);
	     String str = BytesUtil.bytes2HexString(BytesUtil.subBytes(bytes, 0, len));
	     Log.d(LOG_TAG, tag + str);
	   }
	public void setPedPinResult(int pinResult, byte[] bytes)
	  {
	    try
	    {
	      // Forwards the result to the service; a RemoteException is only printed, so the caller
	      // cannot tell that the call failed.
	      this.mPosManager.setPedPinResult(pinResult, bytes);
	    }
	    catch (RemoteException e)
	    {
	      e.printStackTrace();
	    }
	  }
	
}
