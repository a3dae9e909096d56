/*
 * Checks that a successful sign-in is seen on later requests with the same HTTP client, and that
 * logging out ends that access. Before sign-in the pages answer 401 while a v3 call with an
 * authtoken header succeeds; after sign-in they answer 200.
 */
package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.calvodex.test.TestServer;

class SignInTest
{
	private static final String[] PAGES = {"/CustomSelectTag.do?callback=cb", "/servlet/TestMailServlet?command=getPendingCount", "/jsp/AuthError.jsp"};

	@Test
	void signedInUserIsSeenOnLaterRequests() throws Exception
	{
		HttpClient client = TestServer.client();
		assertEquals(401, TestServer.signIn(client, "administrator", "wrong").statusCode());
		for (String page : PAGES)
		{
			assertEquals(401, TestServer.get(client, page).statusCode(), page);
		}
		// The authtoken header is accepted without any signed-in session.
		assertEquals(200, TestServer.v3(client, "GET", "association_types", null, "authtoken", "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D").statusCode());

		assertEquals(200, TestServer.signIn(client, "administrator", "admin").statusCode());
		// 404 rather than 401 shows the request got past sign-in and only the image is missing.
		assertEquals(404, TestServer.get(client, "/inline/5/1/a.png").statusCode());
		for (String page : PAGES)
		{
			assertEquals(200, TestServer.get(client, page).statusCode(), page);
		}

		TestServer.get(client, "/servlet/AuthenticationServlet?logout=true");
		// The same path now answers 401, so logout removed the session.
		assertEquals(401, TestServer.get(client, "/inline/5/1/a.png").statusCode());
	}
}
