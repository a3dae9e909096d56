/*
 * Signs in, asks ServerParseAction to write its debug pages, and reads those pages from
 * webapps/ROOT/debug under the server.home directory. One test logs two severe records with
 * exceptions and expects both exception lines in serverOutLog.html. The other holds a lock so that
 * a named thread blocks on it, and expects that thread listed as BLOCKED in BlockedThreads.html.
 */
package com.calvodex.servicedesk.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.test.TestServer;

class ServerParseActionTest
{
	private static final HttpClient CLIENT = TestServer.client();

	@BeforeAll
	static void signIn() throws Exception
	{
		TestServer.signIn(CLIENT, "administrator", "admin");
	}

	private static String debugPage(String name) throws Exception
	{
		// Reads with the platform's default charset.
		return new String(Files.readAllBytes(Path.of(System.getProperty("server.home"), "webapps", "ROOT", "debug", name)), Charset.defaultCharset());
	}

	@Test
	void serverLogExceptionsAreListed() throws Exception
	{
		Logger log = Logger.getLogger(ServerParseActionTest.class.getName());
		log.log(Level.SEVERE, "ServerParse first", new IllegalStateException("ServerParse first trace"));
		log.log(Level.SEVERE, "ServerParse second", new IllegalArgumentException("ServerParse second trace"));
		log.info("ServerParse done");
		// The response is ignored; only the page the action writes is checked.
		TestServer.get(CLIENT, "/ServerParseAction.do?parser=serverParser");
		String page = debugPage("serverOutLog.html");
		assertTrue(page.contains("IllegalStateException: ServerParse first trace") && page.contains("IllegalArgumentException: ServerParse second trace"), page);
	}

	@Test
	void blockedThreadIsListed() throws Exception
	{
		Object lock = new Object();
		Thread blocked = new Thread(() -> {
			synchronized (lock)
			{
			}
		}, "ServerParseBlockedThread");
		// The test thread takes the lock before starting the other thread, so that thread can only
		// block on it.
		synchronized (lock)
		{
			blocked.start();
			// Polls every 10 ms until the thread is BLOCKED, so the dump is never taken while it
			// is still starting; there is no time limit.
			while (blocked.getState() != Thread.State.BLOCKED)
			{
				Thread.sleep(10);
			}
			// Requested while the lock is still held, so the thread is blocked when the dump is
			// taken.
			TestServer.get(CLIENT, "/ServerParseAction.do?parser=threadParser");
		}
		// Once the lock is released, the thread takes it, leaves at once and ends, so join
		// returns.
		blocked.join();
		String page = debugPage("BlockedThreads.html");
		// (?s) lets .* cross line breaks, and the quote after the thread name appears as &quot; in
		// the page.
		assertTrue(page.matches("(?s).*ServerParseBlockedThread&quot; Id=\\d+ BLOCKED.*"), page);
	}
}
