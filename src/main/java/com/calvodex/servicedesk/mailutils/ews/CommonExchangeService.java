/*
 * Extends the EWS client so its connections can use a per-module trust store and an OAuth
 * Authorization header. getInstance picks one of four subclasses by direction and auth type.
 * Callers then set the credential id, proxy and trust-store module through the setters before
 * requests run. When the library builds its connection registry it calls
 * createConnectionSocketFactoryRegistry, which asks getCustomTrustStoreModule for a module name.
 * For each request, prepareCredentials reads the credential id, proxy and module fields to fetch a
 * token and add it as a header.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import java.net.Proxy;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import microsoft.exchange.webservices.data.core.EwsSSLProtocolSocketFactory;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.request.HttpWebRequest;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

public class CommonExchangeService extends ExchangeService {
    private static final Logger LOGGER = Logger.getLogger(CommonExchangeService.class.getName());
    /**
     * When this is null, prepareCredentials adds no OAuth header; the proxy and trust-store module
     * fields are used only to fetch that token.
     */
    Long oauthCredentialId;
    Proxy proxy;
    String customTrustStoreModule;
    protected CommonExchangeService() {
    }

    /**
     * Only the string "incoming", in any case, selects an incoming type; any other value, null
     * included, yields an outgoing one. Any authType other than OAUTH, null included, gives the
     * basic variant, so ("Incoming", null) returns IncomingBasicExchangeService.
     */
    public static CommonExchangeService getInstance(String mailConfig, MailAuthType authType){
        if("incoming".equalsIgnoreCase(mailConfig)){
            return MailAuthType.OAUTH.equals(authType) ? new IncomingOAuthExchangeService() : new IncomingBasicExchangeService();
        } else {
            return MailAuthType.OAUTH.equals(authType) ? new OutgoingOAuthExchangeService() : new OutgoingBasicExchangeService();
        }
    }

    @Override
    protected Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry() {
        LOGGER.log(Level.INFO,"Inside createConnectionSocketFactoryRegistry");
        try {
            // This reads the overridable method, not the field set by setCustomTrustStoreModule;
            // the base method returns null, so without an override the library's default registry
            // is used.
            String customTrustStoreModule = getCustomTrustStoreModule();
            if(customTrustStoreModule != null && MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)) {
                LOGGER.log(Level.INFO,"Inside custom Truststore initialization for the EwsSSLProtocolSocketFactory");
                try {
                    X509TrustManager trustManager = MailPKIXPathUtil.getInstance().getTrustStoreForModule(customTrustStoreModule);
                    // Plain http keeps the standard plain factory; only https is built with the
                    // module's trust manager.
                    final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
                    registryBuilder.register("http", new PlainConnectionSocketFactory());
                    registryBuilder.register("https", EwsSSLProtocolSocketFactory.build(trustManager));
                    LOGGER.log(Level.INFO,"Finished setting EwsSSLProtocolSocketFactory for registry");
                    return registryBuilder.build();
                } catch (final GeneralSecurityException ex) {
                    throw new RuntimeException("Could not initialize ConnectionSocketFactory instances for HttpClientConnectionManager", ex);
                }
            } else {
                return super.createConnectionSocketFactoryRegistry();
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while creating Connection Socket FactoryRegistry",e);
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    protected String getCustomTrustStoreModule(){
        return null;
    }

    public void setOauthCredentialId(Long oauthCredentialId) {
        this.oauthCredentialId = oauthCredentialId;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setCustomTrustStoreModule(String customTrustStoreModule) {
        this.customTrustStoreModule = customTrustStoreModule;
    }

    @Override
    protected void prepareCredentials(HttpWebRequest request) throws ServiceLocalException,URISyntaxException {
        // Base credentials are applied first, then the OAuth header is put into the map returned
        // by getHeaders, so it is written after anything the base step set.
        super.prepareCredentials(request);
        Map<String, String> httpHeaders= request.getHeaders();
        if(oauthCredentialId!=null) {
            try {
                LOGGER.log(Level.FINE,"Going to get valid access token");
                OauthTokens tokens = OauthMailUtil.getInstance().getValidAccessToken(oauthCredentialId, proxy, customTrustStoreModule);
                // The token is rendered as a full Authorization header value, scheme included,
                // rather than the bare token string.
                String accessToken = tokens.getAccessToken().toAuthorizationHeader();
                httpHeaders.put("Authorization", accessToken);
                LOGGER.log(Level.FINE, "Authorization header is set");
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while getting access token",e);
            }
        }
    }
}
