/*
 * Checks whether a link can be reached, directly first and then through the configured proxy, and
 * downloads it to a file when it can. connectToTheLink and connectToTheLinkViaProxy return numeric
 * connectivity codes. downloadFile turns these codes into a DownloadStatus, and it sends an HTTP
 * request only for the direct or proxy-reachable codes. It streams the response body to disk
 * through FileAccessAPI, and the proxy path takes its settings from ProxySettingsUtil and
 * HttpClientUtil.
 */
package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownloadManager
{
    private static final Logger LOGGER;
    public static DownloadManager dwnmgr;
    // The site whose answer tells that the internet is reachable; the setting connectivity.check.url
    // points it elsewhere (runs and tests: at this machine).
    private static final String INTERNET_CHECK_URL = System.getProperty("connectivity.check.url", "https://www.google.com/");
    
    static {
        LOGGER = Logger.getLogger(DownloadManager.class.getName());
        DownloadManager.dwnmgr = null;
    }
    
    /**
     * Creates the shared instance lazily. If construction throws, the error is logged, null is
     * returned, and the next call tries again.
     */
    public static DownloadManager getInstance() {
        if (DownloadManager.dwnmgr == null) {
            try {
                DownloadManager.dwnmgr = new DownloadManager();
            }
            catch (Exception ex) {
                DownloadManager.LOGGER.log(Level.SEVERE, "Exception occurred while instantiating", ex);
            }
        }
        return DownloadManager.dwnmgr;
    }
    
    /**
     * Copies the stream to the file in 8192-byte chunks until read returns -1, and a null
     * destination writes nothing without error. Write errors are logged and rethrown, while a
     * failure to close is only logged. The input stream is not closed here.
     */
    private void writeFile(final InputStream in, final String destinationFile) throws IOException, FileNotFoundException, Exception {
        FileOutputStream outFile = null;
        try {
            if (destinationFile != null) {
                outFile = (FileOutputStream)FileAccessAPI.getInstance().writeFile(destinationFile);
                final byte[] buf = new byte[8192];
                int len = 0;
                while ((len = in.read(buf)) != -1) {
                    outFile.write(buf, 0, len);
                }
            }
        }
        catch (Exception e) {
            DownloadManager.LOGGER.log(Level.SEVERE, "Error occurred while writing the file", e);
            throw e;
        }
        finally {
            try {
                if (outFile != null) {
                    outFile.close();
                }
            }
            catch (Exception ex) {
                DownloadManager.LOGGER.log(Level.SEVERE, "Error occurred while closing output stream ", ex);
            }
        }
    }
    
    // Returns 1 if the link is reachable directly, 2 if only the internet is reachable,
    // 3 if nothing is reachable and no proxy is configured, otherwise the proxy result.
    public static int connectToTheLink(final String theLink) {
        // Stays 0 only when the proxy-configuration lookup throws. For example: link down, check
        // URL down, lookup fails gives 0.
        int operationStatus = 0;
        Boolean connectivityStatus = HttpClientUtil.checkConnectivity(theLink, null);
        if (connectivityStatus) {
            operationStatus = 1;
        }
        else {
            // The proxy is considered only when both direct checks fail. If the check URL answers,
            // 2 is returned and the proxy is never consulted.
            connectivityStatus = HttpClientUtil.checkConnectivity(INTERNET_CHECK_URL, null);
            if (connectivityStatus) {
                operationStatus = 2;
            }
            else {
                try {
                    Boolean proxyConfiguredStatus = false;
                    proxyConfiguredStatus = ProxySettingsUtil.getInstance().isProxyConfigured();
                    if (proxyConfiguredStatus) {
                        operationStatus = connectToTheLinkViaProxy(theLink);
                    }
                    else {
                        operationStatus = 3;
                    }
                }
                catch (Exception e) {
                    DownloadManager.LOGGER.log(Level.SEVERE, "Exception thrown in the method connectToTheLink", e);
                }
            }
        }
        return operationStatus;
    }
    
    // Returns 5 if the link is reachable via the proxy, 6 if only the internet is reachable via the proxy, 4 otherwise.
    public static int connectToTheLinkViaProxy(final String theLink) {
        int operationStatus = 0;
        Boolean connectivityStatus = null;
        // Fetched once and used for both checks, so the link and the check URL go through the same
        // proxy.
        final HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
        connectivityStatus = HttpClientUtil.checkConnectivity(theLink, httpProxy);
        if (connectivityStatus) {
            operationStatus = 5;
        }
        else {
            connectivityStatus = HttpClientUtil.checkConnectivity(INTERNET_CHECK_URL, httpProxy);
            if (connectivityStatus) {
                operationStatus = 6;
            }
            else {
                // A system log entry is written before returning 4. If logging throws, only the
                // message is logged and 4 is still returned.
                operationStatus = 4;
                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Connection", "Unable to establish connection to " + theLink, "Not able to connect to " + theLink + ". Please check the proxy settings.", 2, 1);
                }
                catch (Exception e) {
                    DownloadManager.LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log within the method connectToTheLinkViaProxy: {0}", e.getMessage());
                }
            }
        }
        return operationStatus;
    }
    
    public DownloadStatus downloadFile(final String theLink, final String downloadFilePath) {
        InputStream in = null;
        DownloadStatus status = new DownloadStatus();
        try {
            HashMap<String, String> proxyDetails = null;
            // Proxy details are fetched only for code 5, so for code 1 the client is built with
            // null proxy details.
            final int connectivityStatus = connectToTheLink(theLink);
            if (connectivityStatus == 5) {
                proxyDetails = HttpClientUtil.fetchProxyDetails();
            }
            if (connectivityStatus == 1 || connectivityStatus == 5) {
                final HttpClient client = HttpClientUtil.getHttpClient(proxyDetails);
                final HttpGet method = new HttpGet(theLink);
                final HttpResponse response = client.execute(method);
                // Only HTTP 200 reads the body and sets 11, and any other response code sets 12.
                if (response.getStatusLine().getStatusCode() == 200) {
                    in = response.getEntity().getContent();
                    writeFile(in, downloadFilePath);
                    status.setStatus(11);
                }
                else {
                    status.setStatus(12);
                }
            }
            else if (connectivityStatus == 2 || connectivityStatus == 6) {
                status.setStatus(13);
            }
            else if (connectivityStatus == 3) {
                status.setStatus(3);
            }
            else if (connectivityStatus == 4) {
                status.setStatus(4);
            }
        }
        catch (Exception e) {
            // Any exception, including a failed connection or file write, gives 12.
            status.setStatus(12);
            DownloadManager.LOGGER.log(Level.SEVERE, "Exception occurred when trying to download intermediate certificate files", e);
        }
        return status;
    }
}
