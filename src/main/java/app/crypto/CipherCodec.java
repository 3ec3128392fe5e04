/*
 * Turns text into Base64 of a random IV followed by AES/CBC cipher text and back again, and turns
 * encoded bytes into an RSA public key. encrypt and decrypt share the key from getKey and one byte
 * layout, so decrypt reads exactly what encrypt writes. decodeKey stands apart from the other two.
 */
package app.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's own data files (the secure preferences, the purchase cache) and decodes the
 * purchase signing key.
 */
public class CipherCodec {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_SEED = "app.crypto.CipherCodec";
	/**
	 * Both the IV and an AES block are 16 bytes long, and decrypt splits its input at this offset.
	 */
	private static final int IV_LENGTH = 16;

	/**
	 * The result is Base64 without line breaks of a random IV followed by the cipher text.
	 */
	public static String encrypt(String plainText) throws UnsupportedEncodingException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
			// copyOf puts the IV in the first 16 bytes and leaves room for the cipher text after
			// it. A 5-byte UTF-8 text pads to one 16-byte block, so the output is 32 bytes, or 44
			// Base64 characters.
			byte[] output = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(output, Base64.NO_WRAP);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Text that is not the output of encrypt throws IllegalArgumentException.
	 */
	public static String decrypt(String cipherText) throws UnsupportedEncodingException {
		byte[] input = Base64.decode(cipherText, Base64.NO_WRAP);
		// Input of 16 bytes or less holds no cipher block after the IV.
		if (input.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Cipher text too short");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(input, 0, IV_LENGTH));
			return new String(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH), "UTF-8");
		} catch (GeneralSecurityException ex) {
			// A wrong key, bad padding or a length that is not a multiple of 16 all end here, so
			// callers see a single exception type.
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * The bytes are an X.509-encoded RSA public key; anything else throws.
	 */
	public static PublicKey decodeKey(byte[] encodedKey) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
	}

	private static SecretKeySpec getKey() throws GeneralSecurityException, UnsupportedEncodingException {
		// The seed is the same on every call, so encrypt and decrypt always get the same key. The
		// first 16 of the digest's 32 bytes make an AES-128 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
