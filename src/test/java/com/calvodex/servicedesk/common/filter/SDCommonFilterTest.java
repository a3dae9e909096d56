/*
 * Signed in as administrator, requests inline-image and barcode paths that carry ids and checks
 * the filter's answers: another user's inline image and the barcode under 2 redirect, while the
 * barcode under 1 gets through to a 404.
 */
package com.calvodex.servicedesk.common.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.calvodex.test.TestServer;

class SDCommonFilterTest
{
	@Test
	void imagesOfOtherUsersRedirectToAuthError() throws Exception
	{
		HttpClient client = TestServer.client();
		TestServer.signIn(client, "administrator", "admin");
		HttpResponse<String> other = TestServer.get(client, "/inline/5/2/a.png/");
		assertEquals(302, other.statusCode());
		assertEquals("/jsp/AuthError.jsp", other.headers().firstValue("Location").orElse("").replaceAll("^https?://[^/]+", ""));
		assertEquals(302, TestServer.get(client, "/barcodes/2/f.png").statusCode());
		// A 404 here means the filter let the request through and no such file exists.
		assertEquals(404, TestServer.get(client, "/barcodes/1/f.png").statusCode());
	}
}
