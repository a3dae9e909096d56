package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

/** A root, an intermediate it signs, and a server certificate (CN sd.local) the intermediate signs. */
class CERorCRTCertificateChainBuilderTest
{
	@TempDir
	static File folder;
	private static KeyPair rootKeys, intermediateKeys, serverKeys;
	private static X509Certificate root, intermediate, server;
	private static final Properties UPLOADED_INTERMEDIATES = new Properties();

	@BeforeAll
	static void certificates() throws Exception
	{
		rootKeys = keys();
		intermediateKeys = keys();
		serverKeys = keys();
		root = certificate("CN=Test Root", rootKeys, "CN=Test Root", rootKeys);
		intermediate = certificate("CN=Test Intermediate", intermediateKeys, "CN=Test Root", rootKeys);
		server = certificate("CN=sd.local", serverKeys, "CN=Test Intermediate", intermediateKeys);
		for (Object[] file : new Object[][] {{"root.crt", root}, {"intermediate.crt", intermediate}, {"server.crt", server}, {"server.key", serverKeys.getPrivate()}, {"other.key", intermediateKeys.getPrivate()}})
		{
			try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(new File(folder, (String) file[0]))))
			{
				writer.writeObject(file[1]);
			}
		}
		UPLOADED_INTERMEDIATES.setProperty("isAutoDownloadIntermediateCerts", "false");
	}

	private static KeyPair keys() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys) throws Exception
	{
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
	}

	private static String path(String name)
	{
		return new File(folder, name).getPath();
	}

	@Test
	void chainOfACrtAndItsKeyEndsWithTheRoot() throws Exception
	{
		CertificateResponseObject response = new CERorCRTCertificateChainBuilder(path("server.crt"), path("server.key"), "", UPLOADED_INTERMEDIATES, List.of(path("root.crt"), path("intermediate.crt"))).buildCertificateChain();
		assertEquals("sd.local", response.serverCertificateAlias);
		assertArrayEquals(new Certificate[] {server, intermediate, root}, response.certificateChain);
		assertEquals(serverKeys.getPrivate(), response.privateKey);
	}

	@Test
	void keyOfAnotherCertificateIsRefused() throws Exception
	{
		CERorCRTCertificateChainBuilder builder = new CERorCRTCertificateChainBuilder(path("server.crt"), path("other.key"), "", UPLOADED_INTERMEDIATES, List.of(path("intermediate.crt")));
		assertEquals(80013, assertThrows(SyMException.class, builder::buildCertificateChain).getErrorCode());
	}

	@Test
	void keyOfAJksStoreIsWrittenAsPemAndMatches() throws Exception
	{
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setKeyEntry("server", serverKeys.getPrivate(), "storepass".toCharArray(), new Certificate[] {server, intermediate});
		try (FileOutputStream out = new FileOutputStream(path("server.jks")))
		{
			store.store(out, "storepass".toCharArray());
		}
		CertificateResponseObject response = new CERorCRTCertificateChainBuilder(path("server.crt"), path("server.jks"), "storepass", UPLOADED_INTERMEDIATES, List.of(path("intermediate.crt"), path("root.crt"))).buildCertificateChain();
		File key = new File(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser(), "sdp.key");
		assertTrue(Files.readString(key.toPath()).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
		assertEquals(serverKeys.getPrivate(), (PrivateKey) response.privateKey);
	}
}
