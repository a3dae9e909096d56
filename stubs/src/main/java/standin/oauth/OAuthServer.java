// Stand-in for the outside OAuth 2.0 provider (such as Microsoft's identity platform) that the mail and
// migration clients (OauthUtil, OauthOpOdMigUtil) talk to with the nimbus SDK: the authorization endpoint
// hands out one-time codes bound to the client and redirect URI, and the token endpoint trades a code or a
// refresh token for an HMAC-SHA256 signed access token and ID token carrying the configured upn, plus a new
// refresh token. Clients are not registered beforehand: the first secret a client id presents becomes its
// secret. Every authorization request and token request received is kept for inspection.
package standin.oauth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Unlike a real provider, it has no sign-in, consent, discovery or signing-key endpoint. Its
 * tokens are signed with a random HMAC key known only to this process, so no client can check
 * their signatures, while Microsoft's identity platform signs with RS256 and publishes its keys.
 */
public class OAuthServer
{
	/** An authorization request as received at /authorize. */
	public record Authorization(String clientId, String redirectUri, String scope, String state)
	{
	}

	/** A token request as received at /token: client authentication (client_secret_basic, client_secret_post, both joined by "+", or none),
	 * the code or refresh token presented, the tokens issued (null where refused), the Authorization header, the error sent (null on success). */
	public record Grant(String grantType, String clientId, String clientAuth, String presented, String accessToken, String refreshToken, String idToken, String authorization, String error)
	{
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final byte[] key = new byte[32];
	private final Map<String, Authorization> codes = new ConcurrentHashMap<>();
	private final Map<String, Authorization> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, String> secrets = new ConcurrentHashMap<>();
	private final List<Authorization> authorizations = new CopyOnWriteArrayList<>();
	private final List<Grant> grants = new CopyOnWriteArrayList<>();
	private volatile String upn;
	private volatile long expiresIn = 3600;
	private volatile boolean verbose;

	private OAuthServer(int port, String upn) throws IOException
	{
		this.upn = upn;
		random.nextBytes(key);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/authorize", exchange -> serve(exchange, true));
		server.createContext("/token", exchange -> serve(exchange, false));
		server.start();
	}

	/** Starts a provider on 127.0.0.1 (port 0 takes a free port) whose tokens name the given upn. */
	public static OAuthServer start(int port, String upn) throws IOException
	{
		return new OAuthServer(port, upn);
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getAuthorizeUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/authorize";
	}

	public String getTokenUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/token";
	}

	public void setUpn(String upn)
	{
		this.upn = upn;
	}

	public void setExpiresIn(long seconds)
	{
		this.expiresIn = seconds;
	}

	/** The authorization requests received, oldest first. */
	public List<Authorization> getAuthorizations()
	{
		return authorizations;
	}

	/** The token requests received, oldest first. */
	public List<Grant> getGrants()
	{
		return grants;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void serve(HttpExchange exchange, boolean authorize) throws IOException
	{
		try
		{
			if (authorize && "GET".equals(exchange.getRequestMethod()))
			{
				authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
			}
			else if (!authorize && "POST".equals(exchange.getRequestMethod()))
			{
				token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			else
			{
				send(exchange, 405, "text/plain", "Method not allowed");
			}
		}
		catch (RuntimeException | GeneralSecurityException e)
		{
			send(exchange, 400, "application/json;charset=UTF-8", new JSONObject().put("error", "invalid_request").put("error_description", String.valueOf(e.getMessage())).toString());
		}
		finally
		{
			exchange.close();
		}
	}

	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException
	{
		Authorization request = new Authorization(params.get("client_id"), params.get("redirect_uri"), params.get("scope"), params.get("state"));
		authorizations.add(request);
		if (request.clientId() == null || request.redirectUri() == null)
		{
			send(exchange, 400, "text/plain", "invalid_request: client_id and redirect_uri are required");
			return;
		}
		// The code is issued at once, with no sign-in or consent, and any redirect URI is
		// accepted, while real providers redirect only to a URI registered for the client. A
		// code_challenge is neither kept nor later checked against a code_verifier.
		String answer = "code".equals(params.get("response_type")) ? "code=" + URLEncoder.encode(issue(codes, request), StandardCharsets.UTF_8) : "error=unsupported_response_type";
		String state = request.state() == null ? "" : "&state=" + URLEncoder.encode(request.state(), StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Location", request.redirectUri() + (request.redirectUri().contains("?") ? "&" : "?") + answer + state);
		send(exchange, 302, "text/plain", "");
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException, GeneralSecurityException
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		String[] basic = header != null && header.regionMatches(true, 0, "Basic ", 0, 6) ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
		String basicId = basic.length > 0 ? decode(basic[0]) : null;
		String basicSecret = basic.length > 1 ? decode(basic[1]) : null;
		String postId = params.get("client_id");
		String postSecret = params.get("client_secret");
		String clientAuth = basicId != null && postSecret != null ? "client_secret_basic+client_secret_post" : basicId != null ? "client_secret_basic" : postSecret != null ? "client_secret_post" : "none";
		String clientId = basicId != null ? basicId : postId;
		String secret = basicSecret != null ? basicSecret : postSecret;
		String grantType = params.get("grant_type");
		String presented = "refresh_token".equals(grantType) ? params.get("refresh_token") : params.get("code");
		// The client unencoded appends its secret to the form; the first secret a client id presents is its own.
		boolean clientOk = clientId != null && secret != null && (postId == null || postId.equals(clientId)) && (postSecret == null || postSecret.equals(secret) || postSecret.equals(decode(secret)))
				&& secrets.computeIfAbsent(clientId, id -> secret).equals(secret);
		boolean codeGrant = "authorization_code".equals(grantType);
		boolean refreshGrant = "refresh_token".equals(grantType);
		// Codes stay valid until used, with no expiry as real providers have. Only the
		// authorization_code and refresh_token grants are served, so client_credentials gets
		// unsupported_grant_type here.
		Authorization issued = !clientOk || presented == null ? null : codeGrant ? codes.remove(presented) : refreshGrant ? refreshTokens.get(presented) : null;
		String error = !clientOk ? "invalid_client" : !codeGrant && !refreshGrant ? (grantType == null ? "invalid_request" : "unsupported_grant_type")
				: issued == null || !issued.clientId().equals(clientId) || codeGrant && !issued.redirectUri().equals(params.get("redirect_uri")) ? "invalid_grant" : null;
		if (error != null)
		{
			grants.add(new Grant(grantType, clientId, clientAuth, presented, null, null, null, header, error));
			send(exchange, "invalid_client".equals(error) ? 401 : 400, "application/json;charset=UTF-8", new JSONObject().put("error", error).toString());
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		long lifetime = expiresIn;
		String accessToken = jwt(claims(clientId, now, lifetime).put("scp", issued.scope()).put("jti", UUID.randomUUID().toString()));
		// An ID token is issued on every grant, whatever the scope, while Microsoft's identity
		// platform issues one only when openid is requested.
		String idToken = jwt(claims(clientId, now, lifetime).put("email", upn));
		String refreshToken = issue(refreshTokens, issued);
		grants.add(new Grant(grantType, clientId, clientAuth, presented, accessToken, refreshToken, idToken, header, null));
		JSONObject body = new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", lifetime)
				.put("refresh_token", refreshToken).put("id_token", idToken).put("scope", issued.scope());
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		send(exchange, 200, "application/json;charset=UTF-8", body.toString());
	}

	private JSONObject claims(String clientId, long now, long lifetime)
	{
		String subject = UUID.nameUUIDFromBytes(String.valueOf(upn).getBytes(StandardCharsets.UTF_8)).toString();
		return new JSONObject().put("iss", "http://127.0.0.1:" + getPort()).put("sub", subject).put("aud", clientId).put("upn", upn).put("iat", now).put("exp", now + lifetime);
	}

	/** Header.payload.signature, each Base64-URL, signed with HMAC-SHA256 over this server's key. */
	private String jwt(JSONObject payload) throws GeneralSecurityException
	{
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		String signingInput = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return signingInput + "." + encoder.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.US_ASCII)));
	}

	/** A new random token, bound in the map to the authorization it stems from. */
	private String issue(Map<String, Authorization> issued, Authorization binding)
	{
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		issued.put(token, binding);
		return token;
	}

	private static Map<String, String> form(String raw)
	{
		Map<String, String> params = new HashMap<>();
		Arrays.stream(raw == null ? new String[0] : raw.split("&")).filter(pair -> !pair.isEmpty()).map(pair -> pair.split("=", 2))
				.forEach(nameValue -> params.putIfAbsent(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : ""));
		return params;
	}

	/** Form-decoded, or as given where it is no valid form encoding (as a secret appended unencoded may be). */
	private static String decode(String value)
	{
		return URLDecoder.decode(value.replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), StandardCharsets.UTF_8);
	}

	private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException
	{
		if (verbose)
		{
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + (status == 302 ? exchange.getResponseHeaders().getFirst("Location") : body));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Runs a provider: args port (default 9000) and upn (default servicedesk@localhost); logs each request served. */
	public static void main(String[] args)
	{
		OAuthServer oauthServer;
		try
		{
			oauthServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000, args.length > 1 ? args[1] : "servicedesk@localhost");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		oauthServer.verbose = true;
		System.out.println("OAuth stand-in: authorize " + oauthServer.getAuthorizeUrl() + ", token " + oauthServer.getTokenUrl() + ", upn " + oauthServer.upn);
	}
}
