/*
 * Reads X.509 certificates and PEM private keys from files and checks how they relate. It can tell
 * whether a key matches a certificate, which certificate is self-signed, and which cacerts root
 * issued one of a set. Every issuer test goes through isIssuedBy, which compares names and then
 * verifies the signature.
 */
package com.calvodex.servicedesk.ssl.framework.server.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Certificates and private keys read from files, and checks on them.
 */
public class CertificateUtils
{
	private static final Logger LOGGER = Logger.getLogger(CertificateUtils.class.getName());

	/** The certificate of the file (PEM or DER), refused where it has expired or is not yet valid. */
	public static X509Certificate loadX509CertificateFromFile(File file) throws IOException, CertificateException
	{
		X509Certificate certificate = loadX509CertificateFromFileWithoutValidation(file);
		// The dates are checked against the current clock, so an expired file throws
		// CertificateExpiredException and a future one throws CertificateNotYetValidException.
		certificate.checkValidity();
		return certificate;
	}

	/**
	 * Parses the first certificate in the file without checking dates; the stream is closed either
	 * way.
	 */
	public static X509Certificate loadX509CertificateFromFileWithoutValidation(File file) throws IOException, CertificateException
	{
		try (InputStream in = new FileInputStream(file))
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The RSA or EC private key of the PEM file: PKCS#8 content under any label, else PKCS#1 (RSA)
	 * or SEC1 (EC). An encrypted key, or another algorithm, is refused with InvalidKeySpecException.
	 */
	public static PrivateKey loadPrivateKeyFromFile(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
	{
		PemObject pem;
		try (PemReader reader = new PemReader(new FileReader(file)))
		{
			// Only the first PEM object in the file is read, and a file with none gives null.
			pem = reader.readPemObject();
		}
		if (pem == null)
		{
			throw new InvalidKeySpecException("No PEM key in " + file.getName());
		}
		for (String algorithm : new String[] {"RSA", "EC"})
		{
			try
			{
				// The PEM label is ignored. The content is tried as PKCS#8 with RSA, then with EC,
				// and each mismatch is logged at FINE before the next attempt.
				return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(pem.getContent()));
			}
			catch (InvalidKeySpecException e)
			{
				LOGGER.log(Level.FINE, "Not a PKCS#8 {0} key", algorithm);
			}
		}
		// The file is read again from the start with PEMParser, which returns a PEMKeyPair for an
		// unencrypted PKCS#1 or SEC1 key. Any other object, such as an encrypted pair, falls
		// through to the final throw.
		try (PEMParser parser = new PEMParser(new FileReader(file)))
		{
			Object key = parser.readObject();
			if (key instanceof PEMKeyPair)
			{
				return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) key).getPrivate();
			}
		}
		catch (IOException e)
		{
			LOGGER.log(Level.FINE, "Not a PKCS#1 or SEC1 key", e);
		}
		throw new InvalidKeySpecException("The key of " + file.getName() + " is encrypted or neither RSA nor EC");
	}

	/** Whether the key is the private key of the certificate: a signature made with it verifies with the certificate. */
	public static Boolean isValidCertificateAndPrivateKey(Certificate certificate, PrivateKey privateKey) throws Exception
	{
		// Different algorithms, for example an RSA certificate with an EC key, give false without
		// any signing.
		if (!certificate.getPublicKey().getAlgorithm().equals(privateKey.getAlgorithm()))
		{
			return false;
		}
		// Any key that is not EC is signed as RSA. The certificate's own bytes are only sample
		// data; any bytes would serve the sign-and-verify test.
		String algorithm = "EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
		byte[] data = certificate.getEncoded();
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(privateKey);
		signer.update(data);
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(data);
		return verifier.verify(signer.sign());
	}

	/** The self-signed certificate among them (a root), or null. */
	public static Certificate getRootCACertificateFromCertificates(Certificate[] certificates)
	{
		for (Certificate certificate : certificates)
		{
			// A certificate counts when its issuer name equals its subject and its signature
			// verifies with its own key. The first such certificate in array order is returned,
			// and an empty array gives null.
			if (isIssuedBy((X509Certificate) certificate, (X509Certificate) certificate))
			{
				return certificate;
			}
		}
		return null;
	}

	/** The root of the Java runtime's cacerts that issued one of the certificates, or null. */
	public static Certificate getMatchingRootCertFromCACertsFile(List<Certificate> certificates)
	{
		// The store is the truststore of the running Java installation, found through the
		// java.home property.
		File caCerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		try (InputStream in = new FileInputStream(caCerts))
		{
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(in, null);
			// Roots are tried in alias order, and each root is tested against every given
			// certificate; the first match is returned.
			for (String alias : Collections.list(store.aliases()))
			{
				X509Certificate root = (X509Certificate) store.getCertificate(alias);
				for (Certificate certificate : certificates)
				{
					if (root != null && isIssuedBy((X509Certificate) certificate, root))
					{
						return root;
					}
				}
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable store is logged and gives null, the same result as no match.
			LOGGER.log(Level.SEVERE, "Could not read the roots of " + caCerts, e);
		}
		return null;
	}

	private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer)
	{
		// The name comparison comes first, and the signature is verified only when the names
		// match; any verification error counts as not issued.
		if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
		{
			return false;
		}
		try
		{
			certificate.verify(issuer.getPublicKey());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
