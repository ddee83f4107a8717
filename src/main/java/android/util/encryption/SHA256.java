/*
 * Computes the SHA-256 digest of a string's bytes, using the platform default charset, and returns
 * it as a 64-character lowercase hex string, or null when no SHA-256 provider is available.
 */
package android.util.encryption;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {
	static public String encryptSha256(String msg) throws IOException{
		String str = null;
		try {
			InputStream is = new ByteArrayInputStream(msg.getBytes());
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			byte[] dataBytes = new byte[2048];
	         
	         int nread = 0;
	         // Feeds the input to the digest in 2048-byte chunks until read returns -1 at the end
	         // of the stream.
	         while(nread >= 0){
	                 nread = is.read(dataBytes);
	                 if (nread != -1) {
	                          md.update(dataBytes, 0, nread);
	                 }
	         };
	         is.close();
	         
	         byte[] mdbytes = md.digest();
	         
	         // Signum 1 keeps the value positive, but toString(16) drops leading zeros: a digest
	         // whose first byte is 0x0a gives only 63 characters, and the padding below puts the
	         // missing '0' back.
	         str = new BigInteger(1, mdbytes).toString(16);
	         
	         if(64 != str.length()) { 
	            str = leftPaddingString(str, 64, '0');}
	         
	     } catch (NoSuchAlgorithmException e) {
	        // アルゴリズムがない場合はnullを返す
	     }
	     return str;
	}
	
	/**
	 * Left-pads to strLength with pad, so ("abc", 5, '0') gives "00abc"; a null string, or one
	 * already at least strLength long, comes back unchanged.
	 */
	private static String leftPaddingString(String str, int strLength, char pad) {
		if (str == null) {
		    return str;
		}

		int strLen = str.length();
		if (strLen >= strLength) {
		    return str;
		}

		char[] paddingChars = new char[strLength];
		char[] strChars = str.toCharArray();

		strLen = strLength - strLen;

		int index = 0;
		while (index < strLen) {
		    paddingChars[index++] = pad;
		}

		int strIndex = 0;
		while (index < strLength) {
		    paddingChars[index++] = strChars[strIndex++];
		}

		return String.valueOf(paddingChars);
	}
}
