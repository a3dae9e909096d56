package com.calvodex.test;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as web.xml joins it, started once in Jetty on a free loopback port, and an
 * HTTP client per test that keeps its cookies.
 */
public final class TestServer
{
	private static Server server;

	public static synchronized URI start() throws Exception
	{
		if (server == null)
		{
			server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setParentLoaderPriority(true);
			server.setHandler(context);
			server.start();
		}
		return server.getURI();
	}

	public static HttpClient client()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> get(HttpClient client, String path) throws Exception
	{
		return client.send(HttpRequest.newBuilder(start().resolve(path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> post(HttpClient client, String path, String form) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(start().resolve(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> signIn(HttpClient client, String userName, String password) throws Exception
	{
		return post(client, "/servlet/AuthenticationServlet", "username=" + userName + "&password=" + password);
	}
}
