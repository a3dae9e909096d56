/*
 * Public fields that a certificate chain builder fills in: the server certificate with its key and
 * alias, the certificates above it, and the ordered chain. The class has no behaviour of its own.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * What a certificate chain builder finds: the server certificate, its alias and private key, the
 * intermediates, the root, and the chain from the server certificate to its root (root last).
 */
public class CertificateResponseObject
{
	public String serverCertificateAlias;
	public PrivateKey privateKey;
	public Certificate serverCertificate;
	/**
	 * An array, because a chain can hold any number of certificates between the server certificate
	 * and the root.
	 */
	public Certificate[] intermediateCertificate;
	public Certificate rootCACertificate;
	public Certificate[] certificateChain;
	/** Working folders that are deleted when the build ends. */
	public List<String> tempFoldersListToDeleteFinally = new ArrayList<>();
}
