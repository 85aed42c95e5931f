package com.telrinex.realm.encryption.util;

import static org.junit.Assert.fail;

import com.telrinex.realm.encryption.exception.CryptographyException;

import org.junit.Test;

public class EncryptorDecryptorTest {

	@Test
	public void decryptStringRejectsWrongKeyAndMalformedText() {
		System.setProperty("telrinex.encryption.key", "wrong-key");
		// openssl's ciphertext of admin-secret under telrinex-example-key, text that is not Base64, and Base64 without "Salted__".
		for (String encrypted : new String[] { "U2FsdGVkX1/gOf+syv8paTaS6ZU8i2P4ns3ab4i03gQ=", "admin-secret", "YWRtaW4tc2VjcmV0LWFkbWluLXNlY3JldA==" }) {
			try {
				EncryptorDecryptor.getEncryptorDecryptor().decryptString(encrypted);
				fail("Decrypted " + encrypted);
			} catch (CryptographyException expected) {
			}
		}
	}
}
