package com.calvodex.servicedesk.ssl.framework.server.downloadmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.test.TestRows;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** The connectivity probe points at 127.0.0.1:9, where nothing listens (connectivity.check.url in the pom). */
class DownloadManagerTest
{
	private static final Criteria PROXY_ROWS = new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), null, QueryConstants.NOT_EQUAL);
	private static HttpServer server;

	@TempDir
	File folder;

	@BeforeAll
	static void start() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		ResourcesUtil.getInstance().delete(PROXY_ROWS);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> answer(exchange, exchange.getRequestURI().getPath().equals("/issuer.crt") ? 200 : 404, "from " + exchange.getRequestURI()));
		server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	void fileOfALoopbackServerIsDownloaded() throws Exception
	{
		File file = new File(folder, "issuer.crt");
		assertEquals(11, DownloadManager.getInstance().downloadFile(url("/issuer.crt"), file.getPath()).getStatus());
		assertEquals("from /issuer.crt", Files.readString(file.toPath()));
	}

	@Test
	void missingFileGives12() throws Exception
	{
		assertEquals(12, DownloadManager.getInstance().downloadFile(url("/missing.crt"), new File(folder, "missing.crt").getPath()).getStatus());
	}

	@Test
	void nothingListeningAndNoProxyGives3() throws Exception
	{
		assertEquals(3, DownloadManager.getInstance().downloadFile("http://127.0.0.1:9/issuer.crt", new File(folder, "x.crt").getPath()).getStatus());
	}

	@Test
	void linkThatFailsDirectlyIsDownloadedThroughTheProxy() throws Exception
	{
		TestRows.put("NetworkProxyDetails", "ID", 9301L, "HOST", "127.0.0.1", "PORT", String.valueOf(server.getAddress().getPort()), "USERNAME", "", "PASSWORD", "");
		try
		{
			File file = new File(folder, "proxied.crt");
			assertEquals(11, DownloadManager.getInstance().downloadFile("http://127.0.0.1:9/issuer.crt", file.getPath()).getStatus());
			assertEquals("from http://127.0.0.1:9/issuer.crt", Files.readString(file.toPath()));
		}
		finally
		{
			ResourcesUtil.getInstance().delete(PROXY_ROWS);
		}
	}
}
