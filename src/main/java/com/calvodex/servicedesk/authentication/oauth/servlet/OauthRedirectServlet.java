/*
 * Serves both legs of the OAuth code flow on one GET address, telling them apart by whether the
 * provider's code parameter is present. The first leg stores an OauthState in the session as
 * oauthState before it redirects. The second leg needs that attribute, so the two calls must come
 * in the same session and in that order. Every outcome except the redirect ends in a JSON body
 * whose status starts as failed and turns to success only after every step has passed.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

/**
 * The OAuth code flow of a credential, at the redirect address. Without a code it sends the
 * signed-in user to the provider's authorization address, the state (credId, isIncoming, mailType
 * and a nonce) kept in the session. With the provider's code it checks the state against the
 * session's, exchanges the code for tokens through the server's proxy, stores them, and checks
 * that an incoming mailbox's token is the mailbox's (MailException 418). It answers
 * {status, error_code, message} as JSON.
 */
public class OauthRedirectServlet extends HttpServlet
{
	private static final Logger LOGGER = Logger.getLogger(OauthRedirectServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		JSONObject result = new JSONObject().put("status", "failed");
		HttpSession session = request.getSession();
		try
		{
			if (request.getParameter("code") == null)
			{
				// The mail type travels inside the state, because the second leg reads it back
				// from the state and not from its own parameters.
				String mailType = request.getParameter("mailType") == null ? "javamail" : request.getParameter("mailType");
				// isIncoming is normalised. Anything but "true" in any case becomes "false", so
				// the state always holds one of the two.
				OauthState state = new OauthState(Map.of("credId", request.getParameter("credId"), "isIncoming", String.valueOf(Boolean.parseBoolean(request.getParameter("isIncoming"))), "mailType", mailType));
				session.setAttribute("oauthState", state);
				// Returns straight after the redirect, so no JSON is written on this leg.
				response.sendRedirect(OauthMailUtil.getInstance().getAuthUri(state, null).toString());
				return;
			}
			OauthState state = OauthState.parse(request.getParameter("state"));
			// Where this check throws, nothing below runs and no token is stored; the answer is
			// the generic failure.
			OauthState.validateStates(state, (OauthState) session.getAttribute("oauthState"));
			// Removed once checked, so a later callback in this session finds no kept state to
			// match.
			session.removeAttribute("oauthState");
			JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(state.getParams().get("credId"));
			OauthTokens tokens = OauthOpOdMigUtil.getInstance().obtainTokensFromCode(oauthJson, new AuthorizationCode(request.getParameter("code")));
			// Stored before the mailbox check, so a token that fails that check is already saved
			// when the MailException answer goes out.
			OauthUtil.getInstance().storeTokens(oauthJson.getLong("credentialid"), tokens);
			OauthMailUtil.getInstance().validateAccessTokenForConfiguredMailbox(Boolean.parseBoolean(state.getParams().get("isIncoming")), state.getParams().get("mailType"), oauthJson, tokens);
			result.put("status", "success");
		}
		catch (MailException e)
		{
			// A MailException's own error code goes to the caller as error_code, and this case is
			// not logged.
			result.put("error_code", e.getErrorCode()).put("message", e.getMessage());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "The OAuth code flow failed", e);
			// String.valueOf turns a null message into the text "null", because JSONObject.put
			// with null would drop the key.
			result.put("message", String.valueOf(e.getMessage()));
		}
		// The HTTP status is left as it is, so a failure shows only in the JSON status.
		response.setContentType("application/json");
		response.getWriter().write(result.toString());
	}
}
