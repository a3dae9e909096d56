/*
 * Runs the web application from src/main/webapp in one embedded Jetty server per JVM, created on
 * the first start call, and sends HTTP requests to it. Every request helper calls start first, so
 * tests need not start the server themselves, and paths resolve against the URI the server
 * reports. client returns a new cookie store each time, so session cookies set by signIn stay with
 * that client and go out on its later calls.
 */
package com.calvodex.test;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as web.xml and its annotated endpoints join it, with its JSPs, started once in Jetty on a free port, and an
 * HTTP client per test that keeps its cookies.
 */
public final class TestServer
{
	private static Server server;

	public static synchronized URI start() throws Exception
	{
		if (server == null)
		{
			// Port 0 lets the OS pick a free port; getURI later reports the one actually bound.
			server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			// Parent-first loading makes the webapp use the classes on the test classpath instead
			// of loading its own copies.
			context.setParentLoaderPriority(true);
			// This pattern makes Jetty scan target/classes for annotations and fragments, so
			// annotated endpoints join those declared in web.xml.
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/?");
			context.addServletContainerInitializer(new JettyJasperInitializer());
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

	/** A v3 call: input_data (may be null) as a form body, or in the query of a GET; headers as name, value pairs. */
	public static HttpResponse<String> v3(HttpClient client, String method, String path, String inputData, String... headers) throws Exception
	{
		// Null inputData gives an empty form, so no query string and an empty body; a GET puts a
		// non-empty form in the query, and other methods send it as the body.
		String form = inputData == null ? "" : "input_data=" + java.net.URLEncoder.encode(inputData, java.nio.charset.StandardCharsets.UTF_8);
		boolean get = "GET".equals(method);
		HttpRequest.Builder builder = HttpRequest.newBuilder(start().resolve("/api/v3/" + path + (get && !form.isEmpty() ? "?" + form : "")))
				.header("Content-Type", "application/x-www-form-urlencoded").method(method, get ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
		{
			builder.header(headers[i], headers[i + 1]);
		}
		return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> signIn(HttpClient client, String userName, String password) throws Exception
	{
		return post(client, "/servlet/AuthenticationServlet", "username=" + userName + "&password=" + password);
	}
}
