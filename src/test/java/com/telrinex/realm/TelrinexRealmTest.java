/*
 * Integration tests for TelrinexRealm against an in-memory LDAP directory that the whole class
 * shares, started once before the tests and shut down after them. Each test builds a fresh realm
 * through the realm helper, which points it at that directory, then starts it and checks how it
 * connects and authenticates: decrypting an openssl-encrypted bind password, falling back to an
 * alternate URL, and taking usernames from client certificates. Tests that depend on the
 * decryption key set or clear its system property first, because the property is global and test
 * order is not fixed.
 */
package com.telrinex.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.Context;

import org.apache.catalina.core.StandardEngine;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class TelrinexRealmTest {

	private static final String KEY_PROPERTY = "telrinex.encryption.key";

	private static final String KEY = "telrinex-example-key";

	/**
	 * What openssl printed for admin-secret under KEY.
	 */
	private static final String ENCRYPTED_ADMIN_PASSWORD = "U2TeoXZhR1/mYx+kkk4btMrP1RN4g8X2ql3ws0c55vS=";

	private static InMemoryDirectoryServer server;

	private static String url;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port, which is read back into url once listening
		// starts.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		server = new InMemoryDirectoryServer(config);
		// Passing true clears the directory before loading; the tests expect alice, bob, admin and
		// a users group in this file.
		server.importFromLDIF(true, "example/users.ldif");
		server.startListening();
		url = "ldap://localhost:" + server.getListenPort();
	}

	@AfterClass
	public static void stopDirectory() {
		// True also closes any connections the realms still hold open.
		server.shutDown(true);
	}

	/**
	 * A realm set up as server.xml sets it up, not yet started.
	 */
	private static TelrinexRealm realm(String connectionPassword) {
		TelrinexRealm realm = new TelrinexRealm();
		realm.setContainer(new StandardEngine());
		realm.setConnectionURL(url);
		realm.setConnectionName("uid=admin,dc=example,dc=com");
		realm.setConnectionPassword(connectionPassword);
		realm.setUserBase("ou=people,dc=example,dc=com");
		// The username fills {0} in both places, so a login matches by uid or by mail.
		realm.setUserSearch("(|(uid={0})(mail={0}))");
		realm.setRoleBase("ou=groups,dc=example,dc=com");
		realm.setRoleName("cn");
		realm.setRoleSearch("(member={0})");
		realm.setX509UsernameRetrieverParameter("rfc822Name");
		return realm;
	}

	@Test
	public void encryptedPasswordIsDecryptedBeforeConnecting() throws Exception {
		System.setProperty(KEY_PROPERTY, KEY);
		TelrinexRealm realm = realm(ENCRYPTED_ADMIN_PASSWORD);
		realm.setEnableEncryption("true");
		realm.start();
		assertTrue(realm.isDecryptedPassword());
		assertEquals("admin-secret", realm.getConnectionPassword());
		assertTrue(realm.hasRole(null, realm.authenticate("alice", "alice-secret"), "users"));
		assertNull(realm.authenticate("alice", "wrong"));
	}

	@Test
	public void passwordIsUsedAsWrittenUnlessEncryptionIsTrue() throws Exception {
		System.setProperty(KEY_PROPERTY, KEY);
		TelrinexRealm realm = realm(ENCRYPTED_ADMIN_PASSWORD);
		// Any value other than "true" leaves the password as written, so the ciphertext itself
		// goes into the connection environment.
		realm.setEnableEncryption("yes");
		realm.start();
		assertFalse(realm.isDecryptedPassword());
		assertEquals(ENCRYPTED_ADMIN_PASSWORD, realm.getDirectoryContextEnvironment().get(Context.SECURITY_CREDENTIALS));
	}

	@Test
	public void failedDecryptionKeepsPasswordAndIsTriedAgain() throws Exception {
		// Without the key, decryption fails during start, the realm binds with the ciphertext and
		// authentication returns null.
		System.clearProperty(KEY_PROPERTY);
		TelrinexRealm realm = realm(ENCRYPTED_ADMIN_PASSWORD);
		realm.setEnableEncryption("true");
		realm.start();
		assertNull(realm.authenticate("alice", "alice-secret"));
		assertFalse(realm.isDecryptedPassword());
		assertEquals(ENCRYPTED_ADMIN_PASSWORD, realm.getConnectionPassword());
		// Setting the key afterwards is enough: the next authenticate decrypts and succeeds
		// without restarting the realm.
		System.setProperty(KEY_PROPERTY, KEY);
		assertNotNull(realm.authenticate("alice", "alice-secret"));
		assertTrue(realm.isDecryptedPassword());
	}

	@Test
	public void alternateURLIsUsedWhenConnectionURLFails() throws Exception {
		TelrinexRealm realm = realm("admin-secret");
		// The socket is closed before start, so nothing listens on that port and the first URL
		// refuses connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			realm.setConnectionURL("ldap://localhost:" + closed.getLocalPort());
		}
		realm.setAlternateURL(url);
		realm.start();
		assertNotNull(realm.authenticate("bob", "bob-secret"));
	}

	@Test
	public void certificateUsernameFollowsX509UsernameRetrieverParameter() throws Exception {
		TelrinexRealm realm = realm("admin-secret");
		realm.start();
		// An otherName entry: a type identifier followed by the value in an explicit [0] tag,
		// which principalName reads back below.
		ASN1Encodable upn = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"),
				new DERTaggedObject(0, new DERUTF8String("alice-upn")) });
		X509Certificate alice = certificate("alice", new GeneralName(GeneralName.rfc822Name, "alice@example.com"),
				new GeneralName(GeneralName.otherName, upn), new GeneralName(GeneralName.registeredID, "1.2.3.4"));
		Principal principal = realm.authenticate(new X509Certificate[] { alice });
		assertEquals("alice@example.com", principal.getName());
		assertTrue(realm.hasRole(null, principal, "users"));
		assertEquals("alice-upn", realm.getUsername(alice, "principalName"));
		// Upper case still selects registeredID, so the property name is matched ignoring case.
		assertEquals("1.2.3.4", realm.getUsername(alice, "REGISTEREDID"));
		// uid names no alternative name type, so the username falls back to the subject CN.
		assertEquals("alice", realm.getUsername(alice, "uid"));
		X509Certificate bob = certificate("bob");
		// bob has no alternative names, so every property, and null, falls back to the CN.
		for (String property : new String[] { "rfc822Name", "principalName", "registeredID", null }) {
			assertEquals("bob", realm.getUsername(bob, property));
		}
	}

	private static X509Certificate certificate(String cn, GeneralName... subjectAltNames) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name subject = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		// Self-signed, since issuer equals subject; validity starts a minute early to tolerate
		// clock skew and lasts an hour.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(now - 60000),
				new Date(now + 3600000), subject, keys.getPublic());
		// The extension is added only when names are given, so bob's certificate has none at all.
		if (subjectAltNames.length > 0) {
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(subjectAltNames));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
	}
}
