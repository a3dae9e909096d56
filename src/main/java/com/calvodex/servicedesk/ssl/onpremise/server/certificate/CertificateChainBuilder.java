/*
 * Subclasses supply the alias, the key and the certificates, and this class fixes the order in
 * which they are asked for and turns their answers into an ordered chain. The response object
 * collects each step's output, and the folders in its temporary list are deleted whenever
 * buildCertificateChain ends. autoDownloadIntermediateCerts and getCAIssuersURL let a subclass
 * fetch missing issuers through DownloadManager.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.downloadmgr.DownloadManager;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;

/**
 * Builds the certificate chain of an uploaded server certificate: buildCertificateChain checks the
 * uploaded files, then takes from the subclass the alias, the private key, the server certificate,
 * the intermediates and the root, and orders the chain from the server certificate to its root.
 */
public abstract class CertificateChainBuilder
{
	private static final Logger LOGGER = Logger.getLogger(CertificateChainBuilder.class.getName());

	protected String uploadedCertificateFilePath;
	protected Properties userConfigProperties;
	protected String password;
	protected CertificateUtil certificateUtil = CertificateUtil.getInstance();
	protected CertificateResponseObject certificateResponseObject = new CertificateResponseObject();

	protected CertificateChainBuilder(String uploadedCertificateFilePath, Properties userConfigProperties, String password) throws SyMException
	{
		this.uploadedCertificateFilePath = uploadedCertificateFilePath;
		// A null properties object becomes an empty one, so subclasses can read it without
		// checking.
		this.userConfigProperties = userConfigProperties == null ? new Properties() : userConfigProperties;
		this.password = password;
	}

	protected abstract PrivateKey obtainPrivateKey() throws Exception;

	protected abstract String obtainServerCertificateAlias() throws Exception;

	protected abstract Certificate obtainServerCertificate(Boolean isValidationEnabled) throws Exception;

	protected abstract Certificate[] obtainCertificateChain(Boolean isValidationEnabled) throws Exception;

	protected abstract Certificate obtainRootCACertificate(Boolean isValidationEnabled) throws Exception;

	/** The uploaded certificate must be a file (80010). */
	protected void validateUploadedFiles() throws Exception
	{
		if (uploadedCertificateFilePath == null || !new File(uploadedCertificateFilePath).isFile())
		{
			// A null path, a folder or a missing file are all refused here with code 80010, before
			// any subclass method runs.
			throw new SyMException(80010, "Uploaded certificate file is missing: " + uploadedCertificateFilePath, new Exception());
		}
	}

	/** The chain of the server certificate, root last; the working folders are deleted at the end. */
	public CertificateResponseObject buildCertificateChain() throws Exception
	{
		try
		{
			// Validation runs first, followed by alias, key, server certificate, intermediates and
			// root, each asked for with validation on. An exception at any step stops the build,
			// but the cleanup below still runs.
			validateUploadedFiles();
			certificateResponseObject.serverCertificateAlias = obtainServerCertificateAlias();
			certificateResponseObject.privateKey = obtainPrivateKey();
			certificateResponseObject.serverCertificate = obtainServerCertificate(true);
			certificateResponseObject.intermediateCertificate = obtainCertificateChain(true);
			certificateResponseObject.rootCACertificate = obtainRootCACertificate(true);
			List<Certificate> issuers = new ArrayList<>();
			if (certificateResponseObject.intermediateCertificate != null)
			{
				// Intermediates are searched before the root, and either may be null.
				issuers.addAll(Arrays.asList(certificateResponseObject.intermediateCertificate));
			}
			if (certificateResponseObject.rootCACertificate != null)
			{
				issuers.add(certificateResponseObject.rootCACertificate);
			}
			List<Certificate> chain = new ArrayList<>();
			X509Certificate current = (X509Certificate) certificateResponseObject.serverCertificate;
			while (current != null)
			{
				chain.add(current);
				X509Certificate issuer = null;
				if (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal()))
				{
					for (Certificate candidate : issuers)
					{
						// Only names decide the match, signatures are not checked, and because
						// there is no break, the last candidate with a matching name wins.
						if (((X509Certificate) candidate).getSubjectX500Principal().equals(current.getIssuerX500Principal()))
						{
							issuer = (X509Certificate) candidate;
						}
					}
				}
				current = issuer;
			}
			certificateResponseObject.certificateChain = chain.toArray(new Certificate[0]);
			return certificateResponseObject;
		}
		finally
		{
			// Runs on success and failure alike; deleteQuietly ignores folders that are already
			// gone.
			for (String folder : certificateResponseObject.tempFoldersListToDeleteFinally)
			{
				FileUtils.deleteQuietly(new File(folder));
			}
		}
	}

	/**
	 * The issuers of the uploaded certificate, fetched from the caIssuers address of each
	 * certificate's authority information access into the folder, until a self-signed one or one
	 * without an address; a failed download ends the list there.
	 */
	protected List<Certificate> autoDownloadIntermediateCerts(String downloadFolder) throws Exception
	{
		List<Certificate> issuers = new ArrayList<>();
		// The uploaded certificate is read without a date check, but each downloaded issuer goes
		// through loadX509CertificateFromFile, so an expired issuer throws out of the method
		// instead of ending the list.
		X509Certificate current = CertificateUtils.loadX509CertificateFromFileWithoutValidation(new File(uploadedCertificateFilePath));
		String issuerUrl;
		// For example, leaf to I (issuer0.crt) to self-signed R (issuer1.crt) gives [I, R].
		while (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && (issuerUrl = getCAIssuersURL(current)) != null)
		{
			String issuerFile = downloadFolder + File.separator + "issuer" + issuers.size() + ".crt";
			int status = DownloadManager.getInstance().downloadFile(issuerUrl, issuerFile).getStatus();
			// Only status 11 counts as success; any other code is logged and ends the walk,
			// keeping what was found so far.
			if (status != 11)
			{
				LOGGER.log(Level.WARNING, "The issuer certificate of {0} could not be downloaded: status {1}", new Object[] {issuerUrl, status});
				break;
			}
			current = CertificateUtils.loadX509CertificateFromFile(new File(issuerFile));
			issuers.add(current);
		}
		return issuers;
	}

	private static String getCAIssuersURL(X509Certificate certificate) throws Exception
	{
		// The value comes wrapped in an OCTET STRING, which parseExtensionValue removes before the
		// access structure is read.
		byte[] extension = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (extension != null)
		{
			for (AccessDescription description : AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension)).getAccessDescriptions())
			{
				// The first caIssuers entry whose location is a URI is used; other access methods
				// and name types are passed over.
				if (AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod()) && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier)
				{
					return ASN1IA5String.getInstance(description.getAccessLocation().getName()).getString();
				}
			}
		}
		return null;
	}
}
