/*
 * Turns a stream of encrypted tile bytes into a stream that yields plaintext, decrypting lazily as
 * the caller reads.
 */
package de.taldevan.marinenavigator;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the tiles of encrypted charts (AES, CBC mode, PKCS#5 padding).
 */
public class ChartCipher {

	public static InputStream decrypt(InputStream in, IvParameterSpec iv, SecretKeySpec key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV must be the same 16 bytes used for encryption; a key that is not 16, 24 or 32
		// bytes throws InvalidKeyException.
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		// Nothing is read from in until the returned stream is read, and closing the returned
		// stream also closes in.
		return new CipherInputStream(in, cipher);
	}
}
