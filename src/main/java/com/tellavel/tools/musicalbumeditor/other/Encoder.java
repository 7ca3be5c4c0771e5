/*
 * Shared constants and static helpers for tag writing. The TAGS frame IDs are indexed by the TAG_
 * constants. There are fixed header and picture-prefix bytes and temp file and folder names. The
 * helpers convert strings, bytes, hex text and clock text.
 */
package com.tellavel.tools.musicalbumeditor.other;

public class Encoder {
	public static final int TAG_TITLE = 0;
	public static final int TAG_ARTIST = 1;
	public static final int TAG_ALBUM = 2;	
	public static final int TAG_GENRE = 3;
	public static final int TAG_YEAR = 4;
	public static final int TAG_PICTURE = 5;
	public static final byte[] APIC_MIME = {(byte)'i',(byte)'m',(byte)'a',(byte)'g',(byte)'e',(byte)'/',(byte)'j',(byte)'p',(byte)'g',0x00,0x03,0x00};
	public static final String TEMP_FILE = "temp_mp3";
	public static final String TEMP_DIR = "MusicFileEditor";
	/**
	 * Order must match the TAG_ constants, since callers index this array with them.
	 */
	public static final String[] TAGS = {"TIT2", "TPE1",
			"TALB","TCON", "TYER", "APIC"};
	public static final String[] TAGS_IGNORED = {};
	public static final byte[] ID3v2_3_0_HEADER = {(byte) 'I', (byte) 'D',
		(byte) '3', (byte) 0x03, (byte) 0x00, (byte) 0x00};
	/**
	 * True when any byte of the default-charset encoding is negative, that is, 0x80 or above,
	 * which marks a character outside plain ASCII.
	 */
	public static boolean isUnicode(String val) {
		byte[] temp = val.getBytes();
		for (int i=0;i<temp.length;i++) {
			if (temp[i]<0) return true;
		}
		return false;
	}
	
	/**
	 * Whole seconds are taken, hours are subtracted out, and only minutes and seconds are
	 * formatted; e.g. 75500 ms gives 75 s, then 1 minute and 15 seconds, so "01:15".
	 */
	public static String convertToClock(int ms) {
		ms = ms / 1000;
		int hours = ms / (60 * 60);
		ms -= hours * 60 * 60;
		int minutes = ms / 60;
		int seconds = ms - minutes * 60;
		return String.format("%02d:%02d", minutes,seconds);
	}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; e.g. a byte of 0xAF becomes
	 * "AF".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * UTF-16 output from getBytes begins with a byte-order mark. The result is null if that
	 * encoding fails; otherwise the default charset is used.
	 */
	public static byte[] stringToBytes(String val, boolean unicode) {
		if (unicode) {
			try {
			return val.getBytes("UTF-16");			
			} catch (Exception ex) {
				return null;
			}
		}
		return val.getBytes();
	}
	
	// Big-endian: b0 is the most significant byte
	public static long bytesToLong(byte b0, byte b1, byte b2, byte b3)
	{		
		// Masking with 0xff turns negative bytes into 128..255; e.g. bytes 00 00 01 02 give 1*256
		// + 2 = 258.
		long b0l = (long)(b0 & 0xff);
		long b1l = (long)(b1 & 0xff);
		long b2l = (long)(b2 & 0xff);
		long b3l = (long)(b3 & 0xff);
		long len = (b0l)*(256*256*256) + (b1l)*(256*256) + (b2l)*256 + b3l;
		return len;
	}
}
