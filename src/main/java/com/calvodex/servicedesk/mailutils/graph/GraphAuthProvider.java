/*
 * Supplies Microsoft Graph SDK requests with an OAuth access token whose inputs come from a shared
 * map. The map's ISINCOMING flag chooses the incoming or outgoing trust-store module. Its
 * GRAPHOAUTHCREDID and GRAPHPROXY entries are passed to the token utility.
 * getAuthorizationTokenAsync fetches the token synchronously and returns it as an already
 * completed future.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.authentication.BaseAuthenticationProvider;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class GraphAuthProvider extends BaseAuthenticationProvider {

    private static Logger logger = Logger.getLogger(GraphAuthProvider.class.getName());
    HashMap<String, Object> graphMap=null;

    public GraphAuthProvider(HashMap<String, Object> graphMap){
        this.graphMap=graphMap;
    }

    /**
     * Any failure, including a missing ISINCOMING entry that fails to unbox, is logged at INFO and
     * yields null instead of throwing.
     */
    String getAccessToken() {
        try {
            boolean isIncoming = (Boolean) graphMap.get("ISINCOMING");
            String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", "graph", MailAuthType.OAUTH);
            OauthTokens tokens = OauthMailUtil.getInstance().getValidAccessToken(graphMap.get("GRAPHOAUTHCREDID"), (Proxy)graphMap.get("GRAPHPROXY"),customTrustStoreModule);
            AccessToken accessToken = tokens.getAccessToken();
            return accessToken.getValue();
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception while getting valid access token",ex);
        }
        return null;
    }

    @Nonnull
    @Override
    public CompletableFuture<String> getAuthorizationTokenAsync(@Nonnull URL requestUrl) {
        // For URLs the base provider does not accept, the future completes with null and no token
        // is fetched.
        if (shouldAuthenticateRequestWithUrl(requestUrl)) {
            return CompletableFuture.completedFuture(getAccessToken());
        }

        return CompletableFuture.completedFuture(null);
    }

}
