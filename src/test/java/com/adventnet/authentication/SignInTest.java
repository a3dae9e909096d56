package com.adventnet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.calvodex.test.TestServer;

class SignInTest
{
	@Test
	void signedInUserIsSeenOnLaterRequests() throws Exception
	{
		HttpClient client = TestServer.client();
		assertEquals(401, TestServer.signIn(client, "administrator", "wrong").statusCode());
		assertEquals(302, TestServer.get(client, "/inline/5/1/a.png").statusCode());

		assertEquals(200, TestServer.signIn(client, "administrator", "admin").statusCode());
		assertEquals(404, TestServer.get(client, "/inline/5/1/a.png").statusCode());

		TestServer.get(client, "/servlet/AuthenticationServlet?logout=true");
		assertEquals(302, TestServer.get(client, "/inline/5/1/a.png").statusCode());
	}
}
