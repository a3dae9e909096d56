/*
 * Loads a per-module PKCS12 trust store from the server's conf folder and turns it first into an
 * X509 trust manager, then into an HttpClient TLS socket factory that trusts the certificates in
 * that store. isCustomTrustStoreConfigured lets callers check that the file exists before they
 * call the loaders, which fail when it is missing. The file's location is worked out in one
 * method, so the check and the load always use the same path.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Custom trust stores of the server's outbound connections: <server home>/conf/truststores/<module>.p12
 * (password in the file <module>.p12.password beside it, empty where there is none).
 */
public class PKIXPathUtil
{
	private static final PKIXPathUtil PKIX_PATH_UTIL = new PKIXPathUtil();

	public static PKIXPathUtil getInstance()
	{
		return PKIX_PATH_UTIL;
	}

	private File getTrustStoreFile(String module)
	{
		// The conf directory is joined to "truststores" without a separator, so its value is taken
		// to end with one.
		return new File(SDDataManager.getInstance().getConfDir() + "truststores", module + ".p12");
	}

	public boolean isCustomTrustStoreConfigured(String module)
	{
		return getTrustStoreFile(module).isFile();
	}

	public X509TrustManager getTrustStoreForModule(String module) throws Exception
	{
		File file = getTrustStoreFile(module);
		File passwordFile = new File(file.getPath() + ".password");
		// The password file is decoded with the platform charset and trimmed, so a trailing
		// newline is not part of the password. With no file, the store is opened with an empty
		// password.
		char[] password = passwordFile.isFile() ? new String(java.nio.file.Files.readAllBytes(passwordFile.toPath())).trim().toCharArray() : new char[0];
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file))
		{
			store.load(in, password);
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		// The factory can return several managers; the first X509 one is used.
		for (TrustManager manager : factory.getTrustManagers())
		{
			if (manager instanceof X509TrustManager)
			{
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No X509 trust manager for " + module);
	}

	/** TLS connections (HttpClient) that trust the certificates of the module's trust store. */
	public LayeredConnectionSocketFactory getLayeredSocketFactoryForModule(String module) throws Exception
	{
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers and the default random source, so the context checks servers and offers
		// no client certificate.
		context.init(null, new TrustManager[] {getTrustStoreForModule(module)}, null);
		return new SSLConnectionSocketFactory(context);
	}
}
