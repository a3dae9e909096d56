/*
 * Builds a server certificate chain from an uploaded .crt or .cer certificate and a separate
 * private key, filling in the hooks of CertificateChainBuilder. Each constructor first resolves
 * the key: a .key file is used as is, and any other file is opened as a JKS keystore whose private
 * key is written out as a PEM file in the user's SSL workspace. The overrides then check
 * extensions and the certificate/key match, load the key, certificate and CN alias, and gather
 * intermediates by auto-download or from supplied files. The root CA is derived from
 * certificateResponseObject.intermediateCertificate, which must already be set on the shared
 * response object; otherwise no root is returned.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class CERorCRTCertificateChainBuilder extends CertificateChainBuilder{
    private final Logger logger = Logger.getLogger(CERorCRTCertificateChainBuilder.class.getName());

    /**
     * Path of the PEM key file set by extractCertificateKeyFile. It stays null when a keystore
     * yields no private key or extraction fails with a logged exception.
     */
    String uploadedCertificateKeyFile=null;
    /**
     * Paths of the supplied intermediate certificates. They are read only when auto-download is
     * turned off.
     */
    List<String> uploadedIntermediateCertificateFiles = null;

    /**
     * The superclass is set up before the key is extracted, and the same password opens both the
     * keystore and its key entry.
     */
    public CERorCRTCertificateChainBuilder(String uploadedCertificateFilePath, String uploadedCertificateKeyStoreFile, String password, Properties userConfigProperties,List<String> uploadedIntermediateCertificatesFiles) throws SyMException {
        super(uploadedCertificateFilePath, userConfigProperties,password);

        this.uploadedCertificateKeyFile = extractCertificateKeyFile(uploadedCertificateKeyStoreFile,password);
        this.uploadedIntermediateCertificateFiles = uploadedIntermediateCertificatesFiles;
    }

    public CERorCRTCertificateChainBuilder(String uploadedCertificateFilePath, String uploadedCertificateKeyStoreFile, String password, Properties userConfigProperties) throws SyMException {
        super(uploadedCertificateFilePath,userConfigProperties,password);

        this.uploadedCertificateKeyFile = extractCertificateKeyFile(uploadedCertificateKeyStoreFile,password);
        this.uploadedIntermediateCertificateFiles = null;
    }

    @Override
    protected void validateUploadedFiles() throws Exception {
        super.validateUploadedFiles();

        // The check ignores case, so "server.CER" passes and "server.pem" fails with code 80014.
        if (!certificateUtil.getExtension(uploadedCertificateFilePath).equalsIgnoreCase(".crt") && !certificateUtil.getExtension(uploadedCertificateFilePath).equalsIgnoreCase(".cer")) {
            throw new SyMException(80014, "Uploaded certificate is not CRT or CER format", new Exception());
        }

        // A key converted from a keystore is saved as "sdp.key", so it passes this check just like
        // a directly uploaded .key file.
        if (!certificateUtil.getExtension(uploadedCertificateKeyFile).equalsIgnoreCase(".key")) {
            throw new SyMException(80015, "Uploaded key file is invalid or has an invalid extension", new Exception());
        }

        Boolean isVerified = false;
        try {
            // The certificate and key are matched to each other. A key that cannot be parsed
            // throws InvalidKeySpecException, which is reported as error 80027 rather than as a
            // mismatch.
            isVerified = CertificateUtils.isValidCertificateAndPrivateKey(CertificateUtils.loadX509CertificateFromFile(new File(this.uploadedCertificateFilePath)), CertificateUtils.loadPrivateKeyFromFile(new File(this.uploadedCertificateKeyFile)));
        }
        catch(InvalidKeySpecException e)
        {
            throw new SyMException(80027, "The uploaded key file is either Encrypted or the algorithm does not match RSA or EC", new Exception());
        }

        if (!isVerified) {
            throw new SyMException(80013, "The signature of the certificate " + this.uploadedCertificateFilePath + " could not be verified using the given keyFile ", new Exception());
        }
    }

    @Override
    protected PrivateKey obtainPrivateKey() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, Exception {
        // Each call parses the PEM file again, so the file must still exist whenever the base
        // class asks for the key.
        PrivateKey privateKey = CertificateUtils.loadPrivateKeyFromFile(new File(this.uploadedCertificateKeyFile));
        return privateKey;
    }

    @Override
    protected String obtainServerCertificateAlias() throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        // The certificate is loaded without the validating loader, so the alias can still be read
        // from an expired certificate.
        Certificate serverCertificate = CertificateUtils.loadX509CertificateFromFileWithoutValidation(new File(this.uploadedCertificateFilePath));
        X500Name x500name = new JcaX509CertificateHolder((X509Certificate) serverCertificate).getSubject();
        // Only the first CN is taken, so a subject of "CN=desk, O=Org" gives the alias "desk". A
        // subject with no CN leaves the array empty and throws on index 0.
        RDN cn = x500name.getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(cn.getFirst().getValue());
    }

    @Override
    protected Certificate obtainServerCertificate(Boolean isValidationEnabled) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        // The validating loader is used here whatever the flag says.
        return CertificateUtils.loadX509CertificateFromFile(new File(this.uploadedCertificateFilePath));
    }

    @Override
    protected Certificate[] obtainCertificateChain(Boolean isValidationEnabled) throws IOException, CertificateNotYetValidException, CertificateExpiredException, CertificateException, Exception {
        List<Certificate> certificateChainList = new ArrayList<>();

        // Defaults to true when the property is not set
        Boolean isAutoDownloadIntermediateCerts = Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts", Boolean.TRUE.toString()));

        if ( isAutoDownloadIntermediateCerts )
        {
            // The download folder is put on the response's cleanup list, and the same path is
            // passed to the downloader.
            certificateResponseObject.tempFoldersListToDeleteFinally.add(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files");
            certificateChainList = autoDownloadIntermediateCerts(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files");
        }
        else
        {
            // With auto-download off, only supplied intermediate files are used; the
            // four-argument constructor leaves this list null.
            if (this.uploadedIntermediateCertificateFiles != null) {
                for (String currentIntermediateFileName : this.uploadedIntermediateCertificateFiles) {
                    certificateChainList.add(CertificateUtils.loadX509CertificateFromFile(new File(currentIntermediateFileName)));
                }
            }
        }

        // When no intermediates are found, the result is null rather than an empty array.
        if(certificateChainList.isEmpty()){
            return null;
        }
        return certificateChainList.toArray(new Certificate[certificateChainList.size()]);
    }

    @Override
    protected Certificate obtainRootCACertificate(Boolean isValidationEnabled) throws CertificateParsingException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

        Certificate rootCACert = null;
        // A root is looked for only when intermediates are present. The chain itself is searched
        // first, and the cacerts file is used only if no root is found there.
        if(certificateResponseObject.intermediateCertificate!=null){
            rootCACert   = CertificateUtils.getRootCACertificateFromCertificates(certificateResponseObject.intermediateCertificate);
            if (rootCACert == null) {
                //getRootCa from cacerts file and add to certificate chain
                rootCACert = CertificateUtils.getMatchingRootCertFromCACertsFile(Arrays.asList(certificateResponseObject.intermediateCertificate));
                if (rootCACert != null) {
                    // The root from cacerts is appended to the end of the response's intermediate
                    // array, so later users of that array get a chain that ends with the root.
                    ArrayList<Certificate> newCertList = new ArrayList<>(Arrays.asList(certificateResponseObject.intermediateCertificate));
                    newCertList.add(rootCACert);
                    Certificate[] newCertArray = new Certificate[newCertList.size()];
                    newCertList.toArray(newCertArray);
                    certificateResponseObject.intermediateCertificate = newCertArray;
                }
            }
        }

        if(rootCACert!=null) {
            X509Certificate x509certificate = (X509Certificate) rootCACert;
            // checkValidity throws CertificateExpiredException or CertificateNotYetValidException,
            // both covered by the declared CertificateException. The flag is not consulted here.
            x509certificate.checkValidity();
        }

        return rootCACert;
    }

    /* Returns the given file if it is a .key file; otherwise loads it as a JKS keystore and writes its private key to the SSL workspace as a PEM file. */
    protected String extractCertificateKeyFile (String uploadedCertificateKeyStoreFile, String password) throws SyMException {
        String privateKeyFilePath = null;
        // An extension other than ".key" (for example ".pfx" or ".jks") takes the keystore path.
        String fileExtension = CertificateUtil.getInstance().getExtension(uploadedCertificateKeyStoreFile);
        if(!".key".equalsIgnoreCase(fileExtension)) {
            InputStream keyStoreInputStream = null;
            try{
                KeyStore keyStore = KeyStore.getInstance("JKS");
                keyStoreInputStream = new FileInputStream(uploadedCertificateKeyStoreFile);

                keyStore.load(keyStoreInputStream, password.toCharArray());
                Enumeration<String> e = keyStore.aliases();
                String aliasfound = null;
                // Stops at the first key entry; otherwise the last alias is used
                while (e.hasMoreElements()) {
                    aliasfound = e.nextElement();
                    if (keyStore.isKeyEntry(aliasfound)) {
                        break;
                    }
                }
                // If no entry is a key entry, aliasfound holds the last alias, which is a
                // certificate entry. getKey then returns null, no file is written and the method
                // returns null.
                PrivateKey key = (PrivateKey) keyStore.getKey(aliasfound, password.toCharArray());

                if (key != null) {
                    // The file name is fixed, so each extraction overwrites the previous "sdp.key"
                    // in the workspace. Its ".key" suffix is what lets validateUploadedFiles
                    // accept it.
                    privateKeyFilePath = ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "sdp.key"; //NO I18N
                    // The PEM body is key.getEncoded(), which PemWriter writes as base64 under the
                    // given label.
                    PemObject pemObject = new PemObject("RSA PRIVATE KEY", key.getEncoded());
                    PemWriter pemWriter = new PemWriter(new OutputStreamWriter(new FileOutputStream(privateKeyFilePath)));
                    try {
                        pemWriter.writeObject(pemObject);
                    } finally {
                        // Closing flushes the writer, so the file is complete before
                        // loadPrivateKeyFromFile reads it later.
                        pemWriter.close();
                    }

                }
            } catch (EOFException e) {
                throw new SyMException(80023, "Given PFX or JKS or Keystore certificate is corrupted", e); //NO I18N
            }
            catch (KeyStoreException e) {
                // This catch and the ones after it only log the error. The constructor still
                // finishes, and the returned path is null unless the PEM file was already written
                // when the failure happened.
                logger.log(Level.SEVERE, "Key store not instantiated.. PFX or JKS or Keystore may be in a different format", e); //NO I18N
            }
            catch (NoSuchProviderException e) {
                logger.log(Level.SEVERE, "BC Provider not supported..send the logs..", e); //NO I18N
            }
            catch (IOException e) {
                throw new SyMException(80022, "PFX or JKS or Keystore Password given is wrong", e); //NO I18N
            }
            catch (NoSuchAlgorithmException e) {
                logger.log(Level.SEVERE, "Algorithm used was not supported by the tool.. send the logs", e); //NO I18N
            }
            catch (CertificateException e) {
                logger.log(Level.SEVERE, "Certificate failed to initialize..send the logs", e); //NO I18N
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in handling the file", e); //NO I18N
            }
            finally {
                // The keystore stream is closed on every path, and a failure to close is rethrown
                // unchecked.
                if(keyStoreInputStream!=null){
                    try {
                        keyStoreInputStream.close();
                    }
                    catch(IOException e){
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        else
        {
            // A .key upload is returned unchanged, and the password is not used.
            privateKeyFilePath = uploadedCertificateKeyStoreFile;
        }
        return  privateKeyFilePath;
    }

}
