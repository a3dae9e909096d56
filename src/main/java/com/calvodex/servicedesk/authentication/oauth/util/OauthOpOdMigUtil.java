/*
 * Runs the OAuth authorization-code and refresh-token exchanges against the credential's tokenurl,
 * routing requests through the proxy configured for HTTP clients. Both exchanges send the client
 * credentials twice: in a Basic authorization header and as client_id and client_secret appended
 * to the request query. A success becomes OauthTokens with a computed expiry, and an error becomes
 * an Exception whose message is the provider's error JSON. getAuthUri builds the authorization
 * redirect with the same getRedirectUri value used in the code exchange, and getAccessTokenValue
 * passes no trust-store module to the inherited token lookup.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Utility class which abstracts argument passing and other logic from the client code.
 */
public class OauthOpOdMigUtil extends OauthUtil {

    protected static OauthOpOdMigUtil instance = null;
    private static Logger logger = Logger.getLogger(OauthOpOdMigUtil.class.getName());

    public static OauthOpOdMigUtil getInstance() {
        if (instance == null) {
            instance = new OauthOpOdMigUtil();
        }
        return instance;
    }

    /**
     * Returns null when no proxy details exist, and callers then send the request without a proxy.
     * With both a username and a password present it installs a JVM-wide default Authenticator,
     * which answers every later credential request in the process, not only these token calls. A
     * non-numeric port makes Integer.parseInt throw NumberFormatException.
     */
    private Proxy getProxy() throws Exception {
        HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
        if (proxyMap != null) {
            if (!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty()) {
                logger.log(Level.INFO, "Setting username and password for proxy");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(
                                proxyMap.get("proxyUsername"),
                                proxyMap.get("proxyPassword").toCharArray()
                        );
                    }
                });
            }
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
        }
        return null;
    }

    public String getAccessTokenValue(Object credId) throws Exception {
        logger.log(Level.INFO, "Inside getAccessTokenValue...");
        // Passes null as the trust-store module, unlike the mail variant, which looks one up for
        // each mail type.
        return getValidAccessToken(credId, getProxy(), null).getAccessToken().getValue();
    }

    @Override
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
        logger.log(Level.INFO, "Inside obtainTokensFromCode...");

        Proxy proxy = getProxy();

        // The redirect URI must equal the one sent in the authorization request, so both this and
        // getAuthUri read getRedirectUri.
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, getRedirectUri());

        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, codeGrant);
        HTTPRequest req = request.toHTTPRequest();
        if (proxy != null) {
            req.setProxy(proxy);
        }

        String queryParams = req.getQuery();
        // Appends the URL-encoded id and secret after the SDK's query; for a secret "a+b",
        // "grant_type=...&code=..." becomes
        // "grant_type=...&code=...&client_id=...&client_secret=a%2Bb".
        req.setQuery(queryParams + "&client_id=" + URLEncoder.encode(oauthJson.getString("clientid"), "UTF-8") + "&client_secret=" + URLEncoder.encode(oauthJson.getString("clientsecret"), "UTF-8"));

        HTTPResponse resp = req.send();

        // On failure, the provider's error object is serialized to JSON and used as the exception
        // message.
        TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();

            // The OauthTokens constructor derives the expiry from the reported lifetime.
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens obtained successfully.");

            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Follows the same steps as obtainTokensFromCode, but the grant is the credential's stored
     * refresh token, read through the inherited getRefreshToken.
     */
    protected OauthTokens refreshAccessToken(JSONObject oauthJson) throws Exception {
        Proxy proxy = getProxy();
        RefreshToken refreshToken = getRefreshToken(oauthJson);

        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);

        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);
        HTTPRequest req = request.toHTTPRequest();
        if (proxy != null) {
            req.setProxy(proxy);
        }

        String queryParams = req.getQuery();
        req.setQuery(queryParams + "&client_id=" + URLEncoder.encode(oauthJson.getString("clientid"), "UTF-8") + "&client_secret=" + URLEncoder.encode(oauthJson.getString("clientsecret"), "UTF-8"));

        HTTPResponse resp = req.send();

        TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = (AccessTokenResponse) response.toSuccessResponse();

            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId");

            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = (TokenErrorResponse) response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * The state value is the Base64 JSON form of OauthState, so the callback can parse it back and
     * compare it with validateStates. Each params entry becomes an extra query parameter, and its
     * key and value are cast to String, so a non-String entry throws ClassCastException.
     */
    @Override
    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params) {
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
                .endpointURI(URI.create(oauthJson.getString("authurl")))
                .redirectionURI(getRedirectUri())
                .scope(scope)
                .state(State.parse(oAuthState.toStateString()));

        if (params != null) {
            params.forEach((key, value) -> {
                authRequestBuilder.customParameter((String) key, (String) value);
            });
        }

        URI uri = authRequestBuilder.build().toURI();

        return uri;
    }

}
