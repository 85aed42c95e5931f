package com.telrinex.realm;

import com.telrinex.realm.encryption.exception.CryptographyException;
import com.telrinex.realm.encryption.util.EncryptorDecryptor;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.naming.Context;

import org.apache.catalina.realm.JNDIRealm;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.cryptacular.util.CertUtil;
import org.cryptacular.x509.GeneralNameType;

/**
 * This class is implementation of Telrinex JNDIRealm which allows user to enable decryption of passwords read from server.xml. For this it
 * uses the enableEncryption property which can be set in the realm definition block of the server.xml corresponding to
 * enableEncryption attribute. If provided value is set to true, the password is decrypted before creating the JNDI connection.
 * 
 */
public class TelrinexRealm extends JNDIRealm {

	/**
	 * decryptedPassword flag for indicating whether realm password is decrypted.
	 */
	private volatile boolean decryptedPassword = false;

	private static final String REGISTEREDID = "REGISTEREDID";

	private static final String PRINCIPALNAME = "PRINCIPALNAME";

	private static final String RFC822NAME = "RFC822NAME";

	/**
	 * X509UsernameRetrieverParameter property value.
	 */
	private String X509UsernameRetrieverParameter;

	/**
	 * enableEncryption property value.
	 */
	private String enableEncryption;

	/**
	 * Is encrypted flag for indicating whether password is encrypted in server.xml.
	 */
	private boolean isEncrypted = false;

	/**
	 * This is a hook to allow subclasses to provide additional JNDI environment settings for the connection that will be used for
	 * searching the directory for a user.
	 */
	@Override
	protected Hashtable<String, String> getDirectoryContextEnvironment() {

		Hashtable<String, String> env = new Hashtable<String, String>();

		try {

			// This checks flag to check whether password decryption is required and is yet to be done.
			if (isEncrypted) {
				// getEncryptorDecryptor of security util is called to get instance of encryptor decryptor
				// and then decrypted string is set as the connection password.
				synchronized (TelrinexRealm.class) {
					// The flag is checked again inside the class-wide lock so the password is
					// decrypted only once. A second decryption would run on text that is already
					// plain.
					if (!isDecryptedPassword()) {
						// decrypted password replaces the configured connection password of this realm.
						connectionPassword = EncryptorDecryptor.getEncryptorDecryptor().decryptString(this.connectionPassword);
						// The flag is set only after decryptString returns, so it stays false if
						// decryption fails.
						setDecryptedPassword(true);
					} else {
						containerLog.debug("Password is already decrypted.");
					}
				}
			}
		} catch (CryptographyException ce) {
			// After a failure the flag stays false and connectionPassword keeps its configured
			// value, so the next call tries to decrypt again.
			containerLog.error("Error occured while decrypting the password");
		}
		if (containerLog.isDebugEnabled() && connectionAttempt == 0) {
			containerLog.debug("Connecting to URL " + connectionURL);
		}
		// If the connection failed then we will use alternate url.
		else if (containerLog.isDebugEnabled() && connectionAttempt > 0) {
			containerLog.debug("Connecting to URL " + alternateURL);
		}

		// Hashtable rejects null values, so contextFactory must be non-null. Every other entry
		// below is put only when it is non-null for the same reason.
		env.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);

		if (connectionName != null) {
			env.put(Context.SECURITY_PRINCIPAL, connectionName);
		}

		if (connectionPassword != null) {
			env.put(Context.SECURITY_CREDENTIALS, connectionPassword);
		}

		// The first attempt (connectionAttempt 0) uses connectionURL and any later attempt uses
		// alternateURL. If the URL for that case is null, no PROVIDER_URL is set.
		if (connectionURL != null && connectionAttempt == 0) {
			env.put(Context.PROVIDER_URL, connectionURL);
		}
		// If the connection failed then we will use alternate url.
		else if (alternateURL != null && connectionAttempt > 0) {
			env.put(Context.PROVIDER_URL, alternateURL);
		}

		if (authentication != null) {
			env.put(Context.SECURITY_AUTHENTICATION, authentication);
		}

		if (protocol != null) {
			env.put(Context.SECURITY_PROTOCOL, protocol);
		}

		if (referrals != null) {
			env.put(Context.REFERRAL, referrals);
		}

		if (derefAliases != null) {
			env.put("java.naming.ldap.derefAliases", derefAliases);
		}

		return env;
	}

	/**
	 * Return the Principal associated with the specified X509 client certificate, using the configured username property.
	 * 
	 * @param usercert
	 *            the certificate of the client itself.
	 */
	@Override
	protected Principal getPrincipal(X509Certificate usercert) {

		if (containerLog.isInfoEnabled()) {
			containerLog.info("Configured certificate username property: "
					+ this.getX509UsernameRetrieverParameter());
		}
		String username = getUsername(usercert, this.getX509UsernameRetrieverParameter());

		if (containerLog.isDebugEnabled()) {
			containerLog.debug("Username retrieved from X509Certificate is: " + username);
		}

		// Delegates to the name-based lookup, so the certificate supplies only the username.
		return getPrincipal(username);
	}

	public String getUsername(X509Certificate x509Cert, String x509Property) {
		String username = null;

		// Matching ignores case, so "principalName" selects PRINCIPALNAME. A null or unlisted
		// value leaves username null and the CN is used.
		switch (StringUtils.defaultString(x509Property).toUpperCase()) {
			case RFC822NAME:
				username = getRFC822Name(x509Cert);
				break;
			case PRINCIPALNAME:
				username = getOtherName(x509Cert);
				break;
			case REGISTEREDID:
				username = getRegisteredID(x509Cert);
				break;
			default:
				break;
		}

		// Falls back to the subject CN when the configured property yields nothing.
		if (null == username || username.isEmpty()) {
			username = getCN(x509Cert);
		}

		return username;
	}

	private String getCN(X509Certificate x509Cert) {
		if (containerLog.isInfoEnabled()) {
			containerLog.info("Retrieving CN from certificate.");
		}
		return CertUtil.subjectCN(x509Cert);
	}

	private String getRFC822Name(X509Certificate x509Cert) {
		if (containerLog.isInfoEnabled()) {
			containerLog.info("Retrieving RFC822Name from certificate.");
		}
		String rfc822Name = null;
		GeneralNames subjectAltNames = CertUtil.subjectAltNames(x509Cert, GeneralNameType.RFC822Name);
		GeneralName[] names = subjectAltNames != null ? subjectAltNames.getNames() : null;
		if (names != null && names.length > 0) {
			// Only the first rfc822Name entry is used, even if the certificate lists several.
			final ASN1Encodable asnEncodable = names[0].getName();
			if (null != asnEncodable) {
				rfc822Name = DERIA5String.getInstance(asnEncodable).getString();
			}
		}
		return rfc822Name;
	}

	private String getRegisteredID(X509Certificate x509Cert) {
		if (containerLog.isInfoEnabled()) {
			containerLog.info("Retrieving registeredID from certificate.");
		}
		String registeredID = null;
		GeneralNames subjectAltNames = CertUtil.subjectAltNames(x509Cert, GeneralNameType.RegisteredID);
		GeneralName[] names = subjectAltNames != null ? subjectAltNames.getNames() : null;
		if (names != null && names.length > 0) {
			// Only the first registeredID entry is used. The result is the dotted OID string.
			final ASN1Encodable asnEncodable = names[0].getName();
			if (null != asnEncodable) {
				registeredID = ASN1ObjectIdentifier.getInstance(asnEncodable).getId();
			}
		}
		return registeredID;
	}

	/**
	 * Reads the UTF8 value of the first otherName subject alternative name.
	 */
	private String getOtherName(X509Certificate x509Cert) {
		if (containerLog.isInfoEnabled()) {
			containerLog.info("Retrieving otherName from certificate.");
		}
		String otherName = null;
		GeneralNames subjectAltNames = CertUtil.subjectAltNames(x509Cert, GeneralNameType.OtherName);
		GeneralName[] names = subjectAltNames != null ? subjectAltNames.getNames() : null;
		if (names != null && names.length > 0) {
			// An otherName is expected to be a sequence of an OID and a tagged object that wraps a
			// UTF8String. Any other shape throws here instead of returning null, so the CN
			// fallback is not reached.
			final ASN1Sequence sequence = ASN1Sequence.getInstance(names[0].getName());
			ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0));
			final ASN1Primitive asn1Primitive = sequence.getObjectAt(1).toASN1Primitive();
			final ASN1TaggedObject obj = (ASN1TaggedObject) asn1Primitive;
			otherName = DERUTF8String.getInstance(obj.getObject()).getString();
			if (containerLog.isDebugEnabled()) {
				containerLog.info("Retrieving value for oid: " + oid.getId()
						+ " from certificate is : " + otherName);
			}
		}
		return otherName;
	}

	/**
	 * Getter method returns decryptedPassword flag value.
	 * 
	 * @return the decryptedPassword
	 */
	public boolean isDecryptedPassword() {
		return decryptedPassword;
	}

	/**
	 * Setter method sets decryptedPassword flag value.
	 * 
	 * @param decryptedPassword the decryptedPassword to set
	 */
	private void setDecryptedPassword(boolean decryptedPassword) {
		this.decryptedPassword = decryptedPassword;
	}

	/**
	 * Method checks whether password is encrypted in server.xml property values and returns true in case when enableEncryption set to
	 * true in server.xml
	 * 
	 * @return boolean whether pwd encrypted.
	 */
	private boolean isPasswordEncrypted() {
		boolean isEnableEncryptionSet = false;
		if (StringUtils.isNotEmpty(enableEncryption)) {
			// Boolean.valueOf is true only for "true" in any case. Values such as "yes" or "1"
			// leave encryption off.
			isEnableEncryptionSet = Boolean.valueOf(enableEncryption);
		}
		return isEnableEncryptionSet;
	}

	/**
	 * enableEncryption getter method.
	 * 
	 */
	public String getEnableEncryption() {
		return enableEncryption;
	}

	/**
	 * enableEncryption property value is set (from server.xml) in this setter of this realm.
	 * 
	 * @param enableEncryption the enableEncryption to set
	 */
	public void setEnableEncryption(String enableEncryption) {
		this.enableEncryption = enableEncryption;
		// isEncrypted is computed only here, when the attribute is set.
		// getDirectoryContextEnvironment reads this stored value, not enableEncryption.
		this.isEncrypted = isPasswordEncrypted();
	}

	public String getX509UsernameRetrieverParameter() {
		return X509UsernameRetrieverParameter;
	}

	public void setX509UsernameRetrieverParameter(String x509UsernameRetrieverParameter) {
		X509UsernameRetrieverParameter = x509UsernameRetrieverParameter;
	}
}
