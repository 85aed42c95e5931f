package com.telrinex.realm.encryption.util;

import com.telrinex.realm.encryption.exception.CryptographyException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the strings that {@code openssl enc -aes-256-cbc -pbkdf2 -a -A -pass pass:KEY} prints: Base64 of "Salted__", an 8-byte
 * salt and the AES/CBC ciphertext, whose key and IV are derived from KEY and the salt with PBKDF2WithHmacSHA256 (10000 iterations).
 * KEY is read from the system property telrinex.encryption.key.
 */
public final class EncryptorDecryptor {

	private static final String KEY_PROPERTY = "telrinex.encryption.key";

	private static final byte[] SALTED = "Salted__".getBytes(StandardCharsets.US_ASCII);

	private static final EncryptorDecryptor ENCRYPTOR_DECRYPTOR = new EncryptorDecryptor();

	private EncryptorDecryptor() {
	}

	/**
	 * @return the shared instance.
	 */
	public static EncryptorDecryptor getEncryptorDecryptor() {
		return ENCRYPTOR_DECRYPTOR;
	}

	/**
	 * Decrypts the Base64 text that openssl printed.
	 * 
	 * @param encrypted the openssl output
	 * @return the plain text
	 * @throws CryptographyException when the key is not set or the text does not decrypt with it
	 */
	public String decryptString(String encrypted) throws CryptographyException {
		String key = System.getProperty(KEY_PROPERTY);
		if (key == null) {
			throw new CryptographyException("System property " + KEY_PROPERTY + " is not set");
		}
		try {
			byte[] data = Base64.getDecoder().decode(encrypted);
			if (data.length < 16 || !Arrays.equals(SALTED, Arrays.copyOf(data, 8))) {
				throw new CryptographyException("Not an openssl salted ciphertext");
			}
			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), Arrays.copyOfRange(data, 8, 16), 10000, 48 * 8);
			// The first 32 derived bytes are the AES key and the last 16 the IV.
			byte[] keyAndIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"), new IvParameterSpec(keyAndIv, 32, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new CryptographyException("Could not decrypt the string", e);
		}
	}
}
