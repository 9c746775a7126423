/*
 * Encrypts bytes with AES in ECB mode and PKCS5 padding, using a new Cipher on each call so that
 * calls share no state.
 */
package xdf.utility;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) for the sign-in service's encrypted json. The key must be 16, 24 or
 * 32 bytes; any other key throws.
 */
public class AES {
	public static byte[] encode(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// Padding always adds 1 to 16 bytes, so 20 bytes come out as 32, and exactly 16 bytes also
		// come out as 32.
		return cipher.doFinal(data);
	}
}
