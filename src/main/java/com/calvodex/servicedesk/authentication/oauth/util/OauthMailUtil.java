/*
 * Decides which incoming mail protocol uses OAuth, reads the OAuth credential id from the mail
 * server row, and supplies access tokens, proxy and trust-store settings to mail clients.
 * tokensExist builds on getOauthCredId: it looks up the first stored token row for that
 * credential, and turns getOauthCredId's "No mail server row configured" NullPointerException into
 * false. Tokens come from the inherited getValidAccessToken, with the proxy and custom trust-store
 * module looked up for the same direction and mail type. After tokens are obtained,
 * validateAccessTokenForConfiguredMailbox can delete them and throw when a Microsoft token names a
 * mailbox that isn't configured.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.nimbusds.oauth2.sdk.Scope;

import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.json.JSONObject;

/**
 * Utility class which abstracts argument passing and other logic from the client code.
 */
public final class OauthMailUtil extends OauthUtil {

    protected static OauthMailUtil instance = null;
    private static Logger logger = Logger.getLogger(OauthMailUtil.class.getName());

    private OauthMailUtil() {
        // Sets the inherited pkixPathUtil to the mail variant before any token call can use it.
        pkixPathUtil = MailPKIXPathUtil.getInstance();
    }

    public static OauthMailUtil getInstance() {
        if (instance == null) {
            instance = new OauthMailUtil();
        }
        return instance;
    }

    /**
     * <p>Prepares and returns the OAuth URI which will redirect the user to the service provider.</p>
     *
     * @param state - @link com.calvodex.servicedesk.authentication.oauth.util.OauthState
     * @param customProperties - additional parameters added to the authorization request
     * @return - URI for redirection to service provider
     * @throws Exception - if the OAuth client details cannot be read
     */
    public URI getAuthUri(OauthState state, Properties customProperties) throws Exception {
        // The credential id travels in the state's params under "credId", so the state must be
        // built with that key; without it, null is passed to getOauthClientJson.
        JSONObject oauthJson = getOauthClientJson(state.getParams().get("credId"));
        String scope = oauthJson.getString("scope");

        // The stored scope is a comma-separated list, so "a,b" becomes a two-value Scope; the URI
        // itself comes from the four-argument getAuthUri overload.
        return getAuthUri(oauthJson, new Scope(scope.split(",")), state, customProperties);
    }

    /**
     * Returns the selected incoming server type only when OAuth applies to it. For "javamail" and
     * "ews" the enabled row's AUTHTYPEID must map to OAUTH, while "graph" is returned with no
     * check; any other type, any other auth type, or an exception (printed, not rethrown) gives
     * null.
     */
    public String getEnabledOauthMailType() {
        try {
            String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
            if ("javamail".equalsIgnoreCase(mailServer)) {
                if (MailAuthType.OAUTH == MailAuthType.fromId((Long) MailUtilities.getInstance().getEnabledIncomingJavaMailServer().getValue("IncomingMailServer", "AUTHTYPEID", (Criteria) null))) {
                    return mailServer;
                }
                return null;
            } else if ("ews".equalsIgnoreCase(mailServer)) {
                if (MailAuthType.OAUTH == MailAuthType.fromId((Long) MailUtilities.getInstance().getEnabledIncomingEwsMailServer().getValue("IncomingEWSServer", "AUTHTYPEID", (Criteria) null))) {
                    return mailServer;
                }
                return null;
            } else if ("graph".equalsIgnoreCase(mailServer)) {
                return mailServer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the NullPointerException thrown by getOauthCredId's requireNonNull, recognised by its
     * message, maps to false; any other NullPointerException is rethrown.
     */
    public boolean tokensExist(boolean isIncoming, String mailType) throws Exception {
        try {
            Row row = getFirstOauthTokenRow(getOauthCredId(isIncoming, mailType));
            return row != null;
        } catch (NullPointerException e){
            if(e.getMessage().contains("No mail server row configured")){
                return false;
            }
            throw e;
        }
    }

    public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
        // tokensExist matches on this message text, so changing it breaks that check.
        Row mailServerRow = Objects.requireNonNull(MailUtilities.getMailServerRow(isIncoming, mailType, MailAuthType.OAUTH), "No mail server row configured");
        // Every branch reads the same OAUTHCREDENTIALID column; only a mail type other than
        // javamail, ews or graph leaves credId null.
        Object credId = null;
        if (isIncoming) {
            if ("javamail".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            } else if ("ews".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            } else if ("graph".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            }
        } else {
            if ("javamail".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            } else if ("ews".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            } else if ("graph".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            }
        }
        return credId;
    }

    /**
     * service must be a CommonExchangeService and credId a Long, or the casts throw
     * ClassCastException; the proxy and trust-store module are looked up the same way
     * getAccessTokenValue does.
     */
    public void setHeader(ExchangeService service, Object credId, boolean isIncoming, String mailType) throws Exception {
        Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
        String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);

        CommonExchangeService commonExchangeService = (CommonExchangeService) service;
        commonExchangeService.setOauthCredentialId((Long) credId);
        commonExchangeService.setProxy(proxy);
        commonExchangeService.setCustomTrustStoreModule(customTrustStoreModule);
    }

    public String getAccessTokenValue(Object credId, boolean isIncoming, String mailType) throws Exception {
        Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
        String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
        return getValidAccessToken(credId, proxy, customTrustStoreModule).getAccessToken().getValue();
    }
    
    /**
     * Only incoming configurations whose authurl contains "microsoft" are checked; optString gives
     * "" for a missing authurl, so those skip the check.
     */
    public void validateAccessTokenForConfiguredMailbox(boolean isIncoming, String mailType, JSONObject oauthJson, OauthTokens tokens) throws MailException {
		if(isIncoming && oauthJson.optString("authurl").contains("microsoft")) {		//Only check when authurl is microsoft and mail type is incoming
			try {
				String accessTokenEmail = getEmailAddressFromAccessToken(tokens.getAccessToken().getValue());
				if(!MailUtilities.isNullOrEmptyString(accessTokenEmail)) {
					String emails = MailUtilities.getInstance().getIncomingMailAliases();
					ArrayList<String> configuredEmails = new ArrayList<String>(Arrays.asList(emails.split(",")));
					
					if(!configuredEmails.contains(accessTokenEmail.toLowerCase())) {
						Long credId = oauthJson.getLong("credentialid");
						logger.log(Level.INFO, "Email address from access token is different from the configured email addresses. So, Going to delete tokens associated with credential id::{0}", credId);
						// Deletes the OauthToken rows selected on CREDENTIALID with this
						// credential id before the error is raised.
						ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, 0));
						
						// The message puts the token's address before ";;" and the reason after
						// it.
						MailException me = new MailException(accessTokenEmail + ";;Email address from access token is different from the configured email addresses", null);
						me.setErrorCode(418);
						throw me;
					}
				}
			}
			catch(MailException me) {
				throw me;
			}
			catch(Exception ex) {
				// A MailException is rethrown as is; any other failure, such as reading the
				// aliases or the credential id, is only logged and leaves the tokens in place.
				logger.log(Level.WARNING, "Failed to validate the access token for the configured mailbox", ex);
			}
		}
	}
    
    /**
	 * Returns email address from accessToken
	 */
	private String getEmailAddressFromAccessToken(String accessToken) {
		// Reads the upn claim from a JWT-style token by Base64url-decoding its second
		// dot-separated segment as JSON. A missing claim yields "" through optString; a null or
		// empty token, fewer than two segments, or undecodable content yields null.
		try {
			if(MailUtilities.isNullOrEmptyString(accessToken)) {
				return null;
			}
			String[] tokenAttributes = accessToken.split("\\.");
			
			String payload = new String(Base64.getUrlDecoder().decode(tokenAttributes[1]));
			JSONObject payloadJson = new JSONObject(payload);
			
			return payloadJson.optString("upn");
		}
		catch(Exception ex) {
			logger.log(Level.INFO, "Email address check in access token failed", ex);
		}
		return null;
	}
}
