/*
 * Builds a state, checks that the nonce given to it is replaced, parses its string form back and
 * checks that the parameters match and that validation passes, while a state without that nonce
 * fails validation.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OauthStateTest
{
	@Test
	void stateStringRoundTripValidates() throws Exception
	{
		OauthState sent = new OauthState(Map.of("mailbox", "desk@example.com", "nonce", "given"));
		// The nonce passed in is not kept; the constructor puts its own value there.
		assertNotEquals("given", sent.getParams().get("nonce"));
		OauthState returned = OauthState.parse(sent.toStateString());
		assertEquals(sent.getParams(), returned.getParams());
		OauthState.validateStates(returned, sent);
		// A state with the same mailbox but without the sent nonce is refused.
		assertThrows(Exception.class, () -> OauthState.validateStates(new OauthState(Map.of("mailbox", "desk@example.com")), sent));
	}
}
