/*
 * Builds report-server clients with proxy, trust-store and server URLs applied, and caches one
 * client per helpdesk ID. getInstance creates the single wrapper and also fetches the framework
 * handler kept in a static field, so the instance methods rely on getInstance having run first.
 * getReportClient looks in the cache using the handler's current helpdesk ID. On a miss it picks
 * the token-key builder or the OAuth builder from stored configuration, and both builders store
 * their result in the cache. The getInstantReportClient variants do the same proxy and trust-store
 * setup but return a new client without caching it.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class ReportClientWrapper {

    /**
     * Shared wrapper, created on the first getInstance call and returned unchanged after that.
     */
    private static ReportClientWrapper reportClientWrapper = null;
    /**
     * Assigned only inside getInstance; it supplies the proxy details, the current helpdesk ID and
     * the OAuth credentials used by the methods below.
     */
    private static ZRMEFrameWorkHandler zrHandler = null;
    private ConfigurationInterface zrConfigurator = null;
    /**
     * Cache keyed by the helpdesk ID from zrHandler, so each helpdesk gets its own client;
     * resetReportClient replaces it with an empty map.
     */
    private HashMap<Long,ReportClient> reportClient = null;

    /**
     * Does not set zrHandler, so an instance built here still needs getInstance to have been
     * called before any client method runs.
     */
    public ReportClientWrapper() throws Exception {
        reportClient = new HashMap<Long, ReportClient>();
        zrConfigurator = ConfigurationInterface.getInstance();
    }

    /**
     * The null check makes creation lazy: the first call sets both static fields, and later calls
     * skip the block and return the same object.
     */
    public static ReportClientWrapper getInstance() throws Exception {
        if(reportClientWrapper == null) {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            reportClientWrapper = new ReportClientWrapper();
        }

        return reportClientWrapper;
    }

    /**
     * Builds a client from a token key, applies proxy, trust store and URLs, then stores it under
     * the current helpdesk ID, replacing any earlier client for that ID.
     */
    public ReportClient initializeReportClient(String atKey,String serverURL,String accountsURL) throws Exception {
        ReportClient reportClientTemp = new ReportClient(atKey);

        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        // The proxy is applied only when the handler returns details and the configuration enables
        // a proxy for this particular server URL.
        boolean useProxy =    zrConfigurator.isProxyEnable(serverURL);
        ZRLogger.log(Level.INFO, "initializing report client useProxy ... {0}", useProxy);
        if (zrProxyDetails!= null && useProxy) {
            // PORT is held as a string and parsed here; a non-numeric value makes Integer.parseInt
            // throw NumberFormatException, which reaches the caller before anything is cached.
            reportClientTemp.setProxy((String)zrProxyDetails.get("HOST"), Integer.parseInt((String)zrProxyDetails.get("PORT")), (String)zrProxyDetails.get("USERNAME"), (String)zrProxyDetails.get("PASSWORD"),"BOTH");
        }
        // Same module name as ZRMEHandlerConstant.MODULENAME; when no custom trust store is
        // configured, the socket factory is left untouched.
        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {

            reportClientTemp.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
        }

        reportClientTemp.setReportServerURL(serverURL);
        reportClientTemp.setIamServerURL(accountsURL);
        // Caching comes after all setup succeeds, so an exception above leaves any previously
        // cached client in place.
        reportClient.put(zrHandler.getCurrentHelpdeskID(),reportClientTemp);
        return reportClientTemp;
    }

    /**
     * OAuth form of the builder above, with the same proxy, trust-store, URL and caching steps.
     */
    public ReportClient initializeReportClient(String clientID,String clientSecret,String refreshToken,String serverURL,String accountsURL) throws Exception {
        ReportClient reportClientTemp = null;
        if(refreshToken != null) {
            reportClientTemp = new ReportClient(clientID,clientSecret,refreshToken);
        }
        else {
            // Without a refresh token, the scope is passed explicitly
            reportClientTemp = new ReportClient(clientID,clientSecret,refreshToken,"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
        }
        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        boolean useProxy =  zrConfigurator.isProxyEnable(serverURL);
        ZRLogger.log(Level.INFO, "initializing report client useProxy ... {0}", useProxy);
        if (zrProxyDetails!= null && useProxy) {
            reportClientTemp.setProxy((String)zrProxyDetails.get("HOST"), Integer.parseInt((String)zrProxyDetails.get("PORT")), (String)zrProxyDetails.get("USERNAME"), (String)zrProxyDetails.get("PASSWORD"),"BOTH");
        }
        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {

            reportClientTemp.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
        }
        reportClientTemp.setReportServerURL(serverURL);
        reportClientTemp.setIamServerURL(accountsURL);
        reportClient.put(zrHandler.getCurrentHelpdeskID(), reportClientTemp);
        return reportClientTemp;
    }

    /**
     * Returns the cached client for the current helpdesk and builds one on a miss. For example,
     * the first call for helpdesk 5 builds and caches a client, and a second call for 5 returns
     * that same object.
     */
    public ReportClient getReportClient() throws Exception{
        if(reportClient.get(zrHandler.getCurrentHelpdeskID()) == null) {

            String serverURL = ZRConfigurator.getInstance().getServerURL();
            String iamServerUrl = ZRConfigurator.getInstance().getAccountsURL();
            ConfigurationInterface.getInstance().isZROP();

            // A null or empty ATKey selects the OAuth path; any other value builds a token-key
            // client.
            String userAtKey = ConfigurationInterface.getConfigDetails("ATKey");
            if(userAtKey == null || userAtKey.equals("")) {
                JSONObject credMap = null;

                try {
                    // The lookup is first made with true; if that throws NullPointerException it
                    // is repeated once with false, and any exception from the retry propagates.
                    credMap = zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"),true);
                }
                catch (NullPointerException nullPointerException) {
                    credMap = zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"),false);
                }

                // When the credentials have no "refreshtoken", null is passed, which makes the
                // builder use the constructor that names the scope.
                return initializeReportClient(credMap.getString("clientid"),credMap.getString("clientsecret"),
                        credMap.has("refreshtoken") ?  credMap.getString("refreshtoken") : null,serverURL,iamServerUrl);
            }
            return initializeReportClient(userAtKey,serverURL,iamServerUrl);
        }
        else {
            // Cache hit: the stored client is returned as it is, without reapplying proxy or URL
            // settings.
            return reportClient.get(zrHandler.getCurrentHelpdeskID());
        }
    }

    /**
     * Replacing the map drops every cached client, so the next getReportClient for each helpdesk
     * rebuilds from the current configuration.
     */
    public void resetReportClient() throws Exception{

        this.reportClient = new HashMap<Long, ReportClient>();
    }

    /**
     * Same setup as the token-key builder but nothing is cached, so repeated calls give separate
     * clients; here the URLs are set before the trust store and proxy.
     */
    public ReportClient getInstantReportClient(String atKey,String serverURL,String accountURL) throws Exception{

        ReportClient instantClient = new ReportClient(atKey);
        instantClient.setReportServerURL(serverURL);
        instantClient.setIamServerURL(accountURL);
        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        boolean useProxy =  zrConfigurator.isProxyEnable(serverURL);
        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {

            instantClient.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
        }
        if (zrProxyDetails!= null && useProxy) {
            instantClient.setProxy((String)zrProxyDetails.get("HOST"), Integer.parseInt((String)zrProxyDetails.get("PORT")), (String)zrProxyDetails.get("USERNAME"), (String)zrProxyDetails.get("PASSWORD"),"BOTH");
        }

        return instantClient;
    }

    /**
     * OAuth counterpart of the method above, also uncached; with no refresh token it passes the
     * same scope list as the caching builder.
     */
    public ReportClient getInstantReportClient(String clientID,String clientSecret,String refreshToken,String serverURL,String accountURL) throws Exception{

        ReportClient instantClient = null;
        if(refreshToken != null) {
            instantClient = new ReportClient(clientID,clientSecret,refreshToken);
        }
        else {
            instantClient = new ReportClient(clientID,clientSecret,refreshToken,"ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
        }
        instantClient.setReportServerURL(serverURL);
        instantClient.setIamServerURL(accountURL);
        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        boolean useProxy = zrConfigurator.isProxyEnable(serverURL);
        if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("aplusInteg")) {

            instantClient.setSslSocketFactory(PKIXPathUtil.getInstance().getLayeredSocketFactoryForModule("aplusInteg"));
        }
        if (zrProxyDetails!= null && useProxy) {
            instantClient.setProxy((String)zrProxyDetails.get("HOST"), Integer.parseInt((String)zrProxyDetails.get("PORT")), (String)zrProxyDetails.get("USERNAME"), (String)zrProxyDetails.get("PASSWORD"),"BOTH");
        }

        return instantClient;
    }


}
