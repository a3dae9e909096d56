/*
 * Extends the SDK token pair with an absolute access-token expiry in epoch milliseconds and an
 * optional id token that callers can set.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.util.concurrent.TimeUnit;

public class OauthTokens extends Tokens {
    private Long accessTokenExpiry;
    private BearerAccessToken idToken;
    private static final Integer FACTOR_OF_SAFETY = 600;

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, Long accessTokenExpiry) {
        super(accessToken, refreshToken);
        this.accessTokenExpiry = accessTokenExpiry;
    }

    public OauthTokens(AccessToken accessToken, RefreshToken refreshToken) {
        super(accessToken, refreshToken);
        // The expiry is brought forward by FACTOR_OF_SAFETY seconds: a 3600 s lifetime gives now
        // plus 3000 s, and a lifetime of 0 gives a time 600 s in the past.
        this.accessTokenExpiry = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(accessToken.getLifetime() - FACTOR_OF_SAFETY);
    }

    public OauthTokens(Tokens tokens) {
        this(tokens.getAccessToken(), tokens.getRefreshToken());
    }

    public long getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    public void setIdToken(BearerAccessToken idToken) {
        this.idToken = idToken;
    }

    public BearerAccessToken getIdToken() {
        return idToken;
    }
}
