/*
 * Keeps OAuth client settings and tokens in two tables keyed by CREDENTIALID, and talks to the
 * provider through the Nimbus OAuth 2.0 SDK. getAuthUri builds the address for the first step.
 * obtainTokensFromCode and getValidAccessToken both send a grant through requestTokens, and the
 * result goes to storeTokens, which replaces the credential's token row. getOauthClientJson gives
 * the shared view of a credential, which the other methods read by lower-case keys. A module's
 * trust store applies only where pkixPathUtil is set.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import java.net.Proxy;
import java.net.URI;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

/**
 * OAuth client credentials (OauthCredential: CLIENTID, CLIENTSECRET, AUTHURL, TOKENURL, SCOPE) and
 * the tokens obtained with them for an authorization code (OauthToken: ACCESSTOKEN, REFRESHTOKEN,
 * EXPIRYTIME), refreshed through the provider's token endpoint when they expire.
 */
public class OauthUtil
{
	private static final OauthUtil OAUTH_UTIL = new OauthUtil();
	/**
	 * Source of per-module trust stores for token requests. Where it is null, requestTokens keeps
	 * the HTTP request's default TLS settings.
	 */
	protected MailPKIXPathUtil pkixPathUtil;

	public static OauthUtil getInstance()
	{
		return OAUTH_UTIL;
	}

	/** The credential's row, or null where the id is null or unknown. */
	public Row getOauthCredentialRow(Long credentialId) throws Exception
	{
		// A null id gives null without a query.
		if (credentialId == null)
		{
			return null;
		}
		// Only the first OauthCredential row of the result is returned, or null where there is
		// none.
		return DataAccessUtil.getInstance().get("OauthCredential", new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credentialId, QueryConstants.EQUAL)).getRow("OauthCredential");
	}

	/** The credential's row as JSON, its column names in lower case: credentialid, clientid, clientsecret, authurl, tokenurl, scope. */
	public JSONObject getOauthClientJson(String credentialId) throws Exception
	{
		// The id arrives as text, so a value that is not a whole number throws
		// NumberFormatException before any query runs.
		Row row = getOauthCredentialRow(Long.valueOf(credentialId));
		if (row == null)
		{
			// An unknown id fails here rather than later at a missing key.
			throw new Exception("No OAuth credential " + credentialId);
		}
		// A null column leaves its key out, because JSONObject.put with null removes the key; a
		// later getString on that key in requestTokens or getAuthUri then throws.
		return new JSONObject().put("credentialid", row.getLong("CREDENTIALID")).put("clientid", row.getString("CLIENTID")).put("clientsecret", row.getString("CLIENTSECRET"))
				.put("authurl", row.getString("AUTHURL")).put("tokenurl", row.getString("TOKENURL")).put("scope", row.getString("SCOPE"));
	}

	public URI getRedirectUri()
	{
		try
		{
			// The authorization request and the code grant must carry the same redirect address,
			// and both read it here.
			return URI.create(AuthenticationUtil.getRedirectUri());
		}
		catch (Exception e)
		{
			// Wrapped in an unchecked exception, so callers need no throws clause for it.
			throw new IllegalStateException("The OAuth redirect address could not be read", e);
		}
	}

	/** Where to send the user to grant access: the provider's authorization address with the code flow's parameters and the state. */
	public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oauthState, Properties params) throws Exception
	{
		// The state is the OauthState's toStateString, the text the servlet hands to
		// OauthState.parse when the callback returns.
		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
				.endpointURI(new URI(oauthJson.getString("authurl"))).redirectionURI(getRedirectUri()).scope(scope).state(new State(oauthState.toStateString()));
		if (params != null)
		{
			// Each extra property becomes a parameter of the address. stringPropertyNames sees
			// only string-valued properties, including those from the Properties' defaults.
			params.stringPropertyNames().forEach(name -> builder.customParameter(name, params.getProperty(name)));
		}
		return builder.build().toURI();
	}

	/**
	 * storeTokens leaves one row per credential, so the first row is the current one; the result
	 * is null where the credential has no tokens.
	 */
	public Row getFirstOauthTokenRow(Object credentialId) throws Exception
	{
		return DataAccessUtil.getInstance().get("OauthToken", new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credentialId, QueryConstants.EQUAL)).getRow("OauthToken");
	}

	/**
	 * The credential's tokens; an access token that expires within a minute is refreshed first (through
	 * the proxy, and the trust store of the module where one is configured) and stored.
	 */
	public OauthTokens getValidAccessToken(Object credentialId, Proxy proxy, String customTrustStoreModule) throws Exception
	{
		Row tokenRow = getFirstOauthTokenRow(credentialId);
		if (tokenRow == null)
		{
			throw new Exception("No OAuth tokens for credential " + credentialId);
		}
		// EXPIRYTIME is in epoch milliseconds, since it is compared with System.currentTimeMillis.
		Long expiry = tokenRow.getLong("EXPIRYTIME");
		RefreshToken refreshToken = tokenRow.getString("REFRESHTOKEN") == null ? null : new RefreshToken(tokenRow.getString("REFRESHTOKEN"));
		// A stored token is reused only while more than 60000 ms remain, and a null expiry always
		// leads to a refresh. For example, an expiry 90 s ahead is returned as stored, while one
		// 30 s ahead is refreshed.
		if (expiry != null && expiry > System.currentTimeMillis() + 60000)
		{
			return new OauthTokens(new BearerAccessToken(tokenRow.getString("ACCESSTOKEN")), refreshToken, expiry);
		}
		// String.valueOf lets a Long id or a numeric String id reach getOauthClientJson alike.
		JSONObject client = getOauthClientJson(String.valueOf(credentialId));
		OauthTokens oauthTokens = requestTokens(client, new RefreshTokenGrant(refreshToken), proxy, customTrustStoreModule);
		// The refreshed tokens replace the row, and storeTokens keeps the old refresh token where
		// the provider sends no new one.
		storeTokens(credentialId, oauthTokens);
		return oauthTokens;
	}

	/** The credential's stored refresh token, or null. */
	protected RefreshToken getRefreshToken(JSONObject oauthJson) throws Exception
	{
		Row tokenRow = getFirstOauthTokenRow(oauthJson.get("credentialid"));
		return tokenRow == null || tokenRow.getString("REFRESHTOKEN") == null ? null : new RefreshToken(tokenRow.getString("REFRESHTOKEN"));
	}

	/** The tokens that the provider's token endpoint gives for the authorization code. */
	public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception
	{
		// Sends no proxy and no custom trust store, unlike a refresh. The redirect address must
		// equal the one in getAuthUri, and both come from getRedirectUri.
		return requestTokens(oauthJson, new AuthorizationCodeGrant(code, getRedirectUri()), null, null);
	}

	/** Keeps the tokens as the credential's only OauthToken row; a refresh token not given again is kept. */
	public void storeTokens(Object credentialId, OauthTokens tokens) throws Exception
	{
		// Read before the delete, because its refresh token is needed where the new answer lacks
		// one.
		Row old = getFirstOauthTokenRow(credentialId);
		// Deletes all of the credential's OauthToken rows, so the add below leaves the new row as
		// the only one.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credentialId, QueryConstants.EQUAL));
		DataObject tokenDO = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("OauthToken");
		row.set("CREDENTIALID", credentialId);
		row.set("ACCESSTOKEN", tokens.getAccessToken().getValue());
		// For example, a refresh answer without a refresh token keeps the old row's value, while a
		// first exchange without one stores null.
		row.set("REFRESHTOKEN", tokens.getRefreshToken() != null ? tokens.getRefreshToken().getValue() : old == null ? null : old.getString("REFRESHTOKEN"));
		// This expiry is what getValidAccessToken later compares with the clock.
		row.set("EXPIRYTIME", tokens.getAccessTokenExpiry());
		tokenDO.addRow(row);
		ResourcesUtil.getInstance().add(tokenDO);
	}

	/** Sends the grant to the credential's token endpoint (through the proxy, and the trust store of the module where one is configured). */
	private OauthTokens requestTokens(JSONObject client, AuthorizationGrant grant, Proxy proxy, String customTrustStoreModule) throws Exception
	{
		// The client id and secret go in an HTTP Basic Authorization header (client_secret_basic),
		// not in the form body.
		TokenRequest tokenRequest = new TokenRequest(new URI(client.getString("tokenurl")), new ClientSecretBasic(new ClientID(client.getString("clientid")), new Secret(client.getString("clientsecret"))), grant);
		HTTPRequest httpRequest = tokenRequest.toHTTPRequest();
		// Set even when null, which is what obtainTokensFromCode passes.
		httpRequest.setProxy(proxy);
		// All three conditions must hold for a custom trust store; otherwise the JVM's default TLS
		// trust applies.
		if (customTrustStoreModule != null && pkixPathUtil != null && pkixPathUtil.isCustomTrustStoreConfigured(customTrustStoreModule))
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source take the provider defaults, and the
			// server is checked only by the module's trust manager.
			context.init(null, new TrustManager[] {pkixPathUtil.getTrustStoreForModule(customTrustStoreModule)}, null);
			httpRequest.setSSLSocketFactory(context.getSocketFactory());
		}
		TokenResponse response = TokenResponse.parse(httpRequest.send());
		// An error answer becomes an exception carrying the provider's error object, so the
		// callers store nothing.
		if (!response.indicatesSuccess())
		{
			throw new Exception("Token request refused: " + response.toErrorResponse().getErrorObject());
		}
		// The cast holds because a successful parsed answer is an AccessTokenResponse.
		return new OauthTokens(((AccessTokenResponse) response).getTokens());
	}
}
