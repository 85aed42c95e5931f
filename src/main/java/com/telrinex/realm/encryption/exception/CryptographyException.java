package com.telrinex.realm.encryption.exception;

/**
 * Thrown when an encrypted value cannot be decrypted.
 */
public class CryptographyException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptographyException(String message) {
		super(message);
	}

	public CryptographyException(String message, Throwable cause) {
		super(message, cause);
	}
}
