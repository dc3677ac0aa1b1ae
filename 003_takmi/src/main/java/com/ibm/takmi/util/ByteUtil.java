/*
 * Converts int and long values to and from big-endian byte sequences, most significant byte first.
 * The returning forms allocate a new 4- or 8-byte array. The offset forms read or write in place
 * and need offset plus the value's size to fit in the array. main checks that longs survive a
 * round trip.
 */
package com.ibm.takmi.util;

/**
 * 数値とバイト配列との変換を行う。
 **/
public class ByteUtil{
	/**
	 * intサイズ(バイト)(4バイト)
	 **/
	public static final int INT_SIZE = Integer.SIZE / 8;
	/**
	 * longサイズ(バイト)(8バイト)
	 **/
	public static final int LONG_SIZE = Long.SIZE / 8;

	/**
	 * バイト値をintに変換する。(オフセット指定あり)
	 * @param bytes バイト配列
	 * @param offset バイト配列からintを取得するためのオフセット
	 *
	 * @return offsetの位置のバイトからbytesからint値に変換した値を返す
	 **/
	public static int bytesToInt(byte[] bytes, int offset){
		// Each byte is masked with 0xFF so a negative byte does not sign-extend, and the shifted
		// parts occupy separate bits, so adding them equals OR-ing them. The bytes 0x00 0x00 0x01
		// 0x02 give 258, and four 0xFF bytes add up to -1 through int wraparound.
		int v1 = (bytes[offset+3] & 0xFF) << 0;
		int v2 = (bytes[offset+2] & 0xFF) << 8;
		int v3 = (bytes[offset+1] & 0xFF) << 16;
		int v4 = (bytes[offset+0] & 0xFF) << 24;
		return v1 + v2 + v3 + v4;
	}

	/**
	 * バイト値をlongに変換する。(オフセット指定あり)
	 * @param bytes バイト配列
	 * @param offset バイト配列からlongを取得するためのオフセット
	 *
	 * @return offsetの位置のバイトからbytesからlong値に変換した値を返す
	 **/
	public static long bytesToLong(byte[] bytes, int offset){
		// Casting to long before shifting matters: an int shift uses only the low five bits of the
		// count, so shifts of 32 and more would wrap around.
		long v1 = (long)(bytes[offset+7] & 0xFF) << 0;
		long v2 = (long)(bytes[offset+6] & 0xFF) << 8;
		long v3 = (long)(bytes[offset+5] & 0xFF) << 16;
		long v4 = (long)(bytes[offset+4] & 0xFF) << 24;
		long v5 = (long)(bytes[offset+3] & 0xFF) << 32;
		long v6 = (long)(bytes[offset+2] & 0xFF) << 40;
		long v7 = (long)(bytes[offset+1] & 0xFF) << 48;
		long v8 = (long)(bytes[offset+0] & 0xFF) << 56;
		return v1 + v2 + v3 + v4
		+ v5 + v6 + v7 + v8;
	}

	/**
	 * int値をbyteに変換する。
	 * @param i int値
	 *
	 * @return i変換されたバイト配列
	 **/
	public static byte[] intToBytes(int i){
		byte[] bytes = new byte[INT_SIZE];
		// The right shift is arithmetic, but masking with 0xFF keeps only the selected byte, so -1
		// becomes four 0xFF bytes.
		bytes[0] = (byte)((i >> 24) & 0xFF);
		bytes[1] = (byte)((i >> 16) & 0xFF);
		bytes[2] = (byte)((i >>  8) & 0xFF);
		bytes[3] = (byte)((i >>  0) & 0xFF);
		return bytes;
	}

	/**
	 * long値をbyteに変換する。
	 * @param l long値
	 *
	 * @return l変換されたバイト配列
	 **/
	public static byte[] longToBytes(long l){
		byte[] bytes = new byte[LONG_SIZE];
		bytes[0] = (byte)((l >> 56) & 0xFF);
		bytes[1] = (byte)((l >> 48) & 0xFF);
		bytes[2] = (byte)((l >> 40) & 0xFF);
		bytes[3] = (byte)((l >> 32) & 0xFF);
		bytes[4] = (byte)((l >> 24) & 0xFF);
		bytes[5] = (byte)((l >> 16) & 0xFF);
		bytes[6] = (byte)((l >>  8) & 0xFF);
		bytes[7] = (byte)((l >>  0) & 0xFF);
		return bytes;
	}

	/**
	 * int値をbyte配列に変換する。(オフセット指定あり)
	 * @param i int値
	 * @param bytes バイト配列
	 * @param offset バイト配列にbyteを格納するためのオフセット
	 **/
	public static void intToBytes(int i, byte[] bytes, int offset){
		// Uses the same layout as the returning form, writing bytes offset through offset+3; it
		// throws ArrayIndexOutOfBoundsException if they do not fit.
		bytes[offset+0] = (byte)((i >> 24) & 0xFF);
		bytes[offset+1] = (byte)((i >> 16) & 0xFF);
		bytes[offset+2] = (byte)((i >>  8) & 0xFF);
		bytes[offset+3] = (byte)((i >>  0) & 0xFF);
	}

	/**
	 * long値をbyte配列に変換する。(オフセット指定あり)
	 * @param l long値
	 * @param bytes バイト配列
	 * @param offset バイト配列にbyteを格納するためのオフセット
	 **/
	public static void longToBytes(long l, byte[] bytes, int offset){
		bytes[offset+0] = (byte)((l >> 56) & 0xFF);
		bytes[offset+1] = (byte)((l >> 48) & 0xFF);
		bytes[offset+2] = (byte)((l >> 40) & 0xFF);
		bytes[offset+3] = (byte)((l >> 32) & 0xFF);
		bytes[offset+4] = (byte)((l >> 24) & 0xFF);
		bytes[offset+5] = (byte)((l >> 16) & 0xFF);
		bytes[offset+6] = (byte)((l >>  8) & 0xFF);
		bytes[offset+7] = (byte)((l >>  0) & 0xFF);
	}

	/**
	 * 動作確認用プログラム。
	 * @param args 使用しない。
	 *
	 * @throws Exception 例外。
	 */
	public static void main(String[] args) throws Exception{
		long TIME_BEGIN = System.currentTimeMillis();
		for (int i = 0; i < 1000000; i++){
			// Random values lie in the int range and are negated half the time, so only longs
			// within the int range are round-tripped; mismatches are printed, and the elapsed time
			// is reported at the end.
			int in = (int)(Math.random() * Integer.MAX_VALUE);
			if (Math.random() > 0.5){
				in = in * -1;
			}
			long clong = (long)in;
			long clongg = bytesToLong(longToBytes(clong),0);
			if (clongg != clong){
				System.err.println("ERROR CORRECT_VALUE="+clong+" CONVERTED_VALUE="+clongg);
			}
		}
		long TIME_END = System.currentTimeMillis();
		System.err.println("TIME="+(TIME_END-TIME_BEGIN));
		System.err.println("FINISHED");
	}
}
