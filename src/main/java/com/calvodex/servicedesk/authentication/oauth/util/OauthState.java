/*
 * Holds OAuth state parameters as an immutable string map and serializes them to JSON, then
 * Base64, to form the state value of an authorization request. The public constructors always add
 * a fresh random nonce, while parse restores a received state with its nonce unchanged.
 * validateStates can therefore compare the two states and reject a callback whose nonce or any
 * other value differs.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OauthState {
	
	private static final Logger LOGGER = Logger.getLogger(OauthState.class.getName());
	
    private final Map<String, String> params;
    private static final String NONCE = "nonce";

    public OauthState() {
        Map<String,String> params = new HashMap<String, String>();
        addNonce(params);
        this.params = Collections.unmodifiableMap(params);
    }

    public OauthState(Map<String, String> params) {
        // Copies the caller's map so that map isn't changed; a caller-supplied "nonce" entry is
        // overwritten by the new one.
        HashMap<String, String> parameters = new HashMap<>(params);
        addNonce(parameters);

        this.params = Collections.unmodifiableMap(parameters);
    }

    /**
     * Called only by parse, which wraps the decoded map as is and keeps its nonce.
     */
    private OauthState(HashMap<String, String> parsedParams, boolean keepNonce) {
        this.params = Collections.unmodifiableMap(parsedParams);
    }

    private static void addNonce(Map<String, String> params) {
        params.put(NONCE, UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return new Gson().toJson(params);
    }

    public String toStateString() {
        return Base64.getEncoder().encodeToString(toString().getBytes());
    }

    public static OauthState parse(String state) {
        // Reverses toStateString by decoding Base64 and then reading the JSON into a string map.
        String jsonStr = new String(Base64.getDecoder().decode(state), StandardCharsets.UTF_8);
        HashMap<String, String> map = new Gson().fromJson(jsonStr, new TypeToken<HashMap<String, String>>(){}.getType());

        OauthState oauthState = new OauthState(map, true);
        return oauthState;
    }

    /**
     * Throws when the maps differ in size or when any client key's value differs from the
     * server's; for example, {nonce:a, credId:5} against {nonce:b, credId:5} fails on nonce.
     */
    public static void validateStates(OauthState clientState, OauthState serverState) throws Exception {
        Map<String, String> clientStateParams = clientState.getParams();
        Map<String, String> serverStateParams = serverState.getParams();

        if(clientStateParams.size() != serverStateParams.size()) {
        	LOGGER.log(Level.SEVERE, "Mismatch in size | Server state size: " + serverStateParams.size() + " client state size: " + clientStateParams.size());
        	throw new Exception("Mismatch in server and client states!");
        }

        for(String key : clientStateParams.keySet()) {
            String clientValue = clientStateParams.get(key);
            String serverValue = serverStateParams.get(key);

            if(!Objects.equals(serverValue, clientValue)) {
            	LOGGER.log(Level.SEVERE, "Error in validating states for key: " + key + " client: " + clientValue + " server: " + serverValue);
                throw new Exception("Mismatch in server and client states!");
            }
        }
    }

    public Map<String, String> getParams() {
        return params;
    }
}
