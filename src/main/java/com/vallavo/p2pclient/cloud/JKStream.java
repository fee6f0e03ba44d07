/*
 * Parses the binary headers of a stream and its frames into plain holder objects. A stream header
 * is 13 bytes starting with the ASCII tag "JKVS", and each frame header is 14 bytes. All
 * multi-byte integers are read big-endian. Each holder's description() only writes its fields to
 * the debug log.
 */
package com.vallavo.p2pclient.cloud;

import android.util.Log;

public class JKStream {
	
	public static final int streamHeadSize = 13;
	public static final int frameHeadSize = 14;
	
	/**
	 * Filled in by checkStreamHeader.
	 */
	public static class JKStreamHead_t{
		public int UTCtime;
		public int timeZone;
		public int Vi;
		public int Ch;
		public int type;
		public int resv;
		
		public void description(){
			Log.d("JKStream","/***************Stream Header****************");
			Log.d("JKStream","UTCtime: " + UTCtime);
			Log.d("JKStream","timeZone: " + timeZone);
			Log.d("JKStream","Vi: " + Vi);
			Log.d("JKStream","Ch: " + Ch);
			Log.d("JKStream","type: " + type);
			Log.d("JKStream","resv: " + resv);
			Log.d("JKStream","*******************************/\n");
		}
		
	}
	
	public static class JKFrameHead_t{
		//msec是用来表示时间的，长度为8个字节
		public long timeStamp;
		//表示帧的类型，长度为1个字节
		public int frameType;
		//表示帧的参数
		public int frameParam;
		//表示帧的长度，单位是字节
		public int frameLen;
		
		public void description(){
			Log.d("JKStream","/*************** Frame Header ****************");
			Log.d("JKStream","msec: " + timeStamp);
			Log.d("JKStream","frameType: " + frameType);
			Log.d("JKStream","frameParam: " + frameParam);
			Log.d("JKStream","frameLen: " + frameLen);
			Log.d("JKStream","*******************************/\n");
		}
		
	}
	
	private static final String TAG = "JKStream";
	
	/**
	 * Returns null for null input, for input shorter than 13 bytes, or when the first four bytes
	 * are not 'J','K','V','S'.
	 */
	public static JKStreamHead_t checkStreamHeader(byte[] sData){
		if(sData == null)
			return null;
		if(sData.length < streamHeadSize){
			Log.e(TAG, "data too short(" + sData.length + " bytes)" );
			return null;
		}
		
		JKStreamHead_t sh = null;
		if(sData[0] == 'J' && sData[1] == 'K' && sData[2] == 'V' && sData[3] == 'S'){
			sh = new JKStreamHead_t();
			Log.e(TAG, "toke is valid!");
			// Byte 4 is skipped. Bytes 5 to 8 form the big-endian time, so 00 00 01 00 gives 256.
			int index = 5;
			sh.UTCtime = ((sData[index++] & 0xff) << 24) | ((sData[index++] & 0xff) << 16) | ((sData[index++] & 0xff) << 8) | (sData[index++] & 0xff);
			
			sh.timeZone = sData[index++];
			// Byte 10 packs two values: the top four bits give Vi and the low four bits give Ch,
			// so 0x21 gives Vi 2 and Ch 1.
			sh.Vi = sData[index] >> 4;
			sh.Ch = sData[index] & 0x0F;
			index += 1;
			sh.type = sData[index++];
			sh.resv = sData[index++];
		}
		
		return sh;
	}
	
	
	/**
	 * The caller must pass at least 14 bytes, because no length check is made. Bytes 0 to 7 form
	 * the timestamp, byte 8 the type, byte 9 the parameter, and bytes 10 to 13 the length, so 00
	 * 00 04 00 gives 1024.
	 */
	public static JKFrameHead_t checkFrameHeader(byte[] sData){
		JKFrameHead_t fh = new JKFrameHead_t();
		fh.timeStamp = ((sData[0] & 0xffL) << 56)
				| ((sData[1] & 0xffL) << 48)
				| ((sData[2] & 0xffL) << 40)
				| ((sData[3] & 0xffL) << 32)
				| ((sData[4] & 0xffL) << 24)
				| ((sData[5] & 0xffL) << 16)
				| ((sData[6] & 0xffL) << 8)
				| (sData[7] & 0xffL);
		
		fh.frameType = sData[8];
		fh.frameParam = sData[9];
		fh.frameLen = ((sData[10] & 0xff) << 24)
				| ((sData[11] & 0xff) << 16)
				| ((sData[12] & 0xff) << 8)
				| ((sData[13] & 0xff)) ;
		
		return fh;
	}
	
}
