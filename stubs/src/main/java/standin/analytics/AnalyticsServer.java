// Stand-in for the external analytics server and its download host, which can't be had here. As the download host it
// answers the setup inputs (/inputs: where the build is, its file and size), serves the build (/builds/<file>, a zip
// streamed at a set rate) and takes download notices (/downloads). The build holds this class as a runnable jar: run with
// the install.properties the setup writes (port, adminEmail), it is the installed analytics server, which hands its admin
// an auth token (/api/authtoken) and takes CSV imports into workspace tables (/api/import) and counts their rows
// (/api/rows). Requests sent to it as a proxy (absolute URIs) are answered the same. Every request is kept for inspection (and printed when run with main).
// It uses the JDK alone, so that its jar runs by itself.
package standin.analytics;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnalyticsServer
{
	public static final String BUILD_FILE = "AnalyticsPlus.zip";
	private static final int FILLER_MB = 3;

	private final HttpServer server;
	private final String adminEmail;
	private final int kbPerSecond;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> tableRows = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private byte[] build;
	private boolean verbose;

	private AnalyticsServer(int port, String adminEmail, int kbPerSecond) throws IOException
	{
		this.adminEmail = adminEmail;
		this.kbPerSecond = kbPerSecond;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The download host (and an analytics server that gives a token to any e-mail) on 127.0.0.1; port 0 takes a free one. */
	public static AnalyticsServer start(int port, int kbPerSecond) throws IOException
	{
		return new AnalyticsServer(port, null, kbPerSecond);
	}

	/** "<port> [KB per second]": the download host; "<install.properties>": the installed analytics server. */
	public static void main(String[] args) throws IOException
	{
		if (args[0].endsWith(".properties"))
		{
			Properties props = new Properties();
			try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8))
			{
				props.load(reader);
			}
			new AnalyticsServer(Integer.parseInt(props.getProperty("port")), props.getProperty("adminEmail"), 2048).verbose = true;
		}
		else
		{
			start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 2048).verbose = true;
		}
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** Each request received: method, URI as sent (absolute when sent to a proxy) and body. */
	public List<String> getRequests()
	{
		return requests;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
		if (verbose)
		{
			System.out.println(requests.get(requests.size() - 1));
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
		String table = query.get("workspace") + "/" + query.get("table");
		if (path.equals("/inputs"))
		{
			int size = getBuild().length;
			answer(exchange, 200, "{\"downloadBuildUrl\":\"http://127.0.0.1:" + getPort() + "/builds/\",\"sourceFile\":\"" + BUILD_FILE + "\",\"sourceFileTotalSize\":\""
					+ size / 1024 / 1024 + "\",\"requiredSpaceInMB\":\"" + (size / 1024 / 1024 + 1) * 4 + "\",\"installDir\":\"AnalyticsPlus\",\"serverJar\":\"lib/AnalyticsPlus.jar\"}");
		}
		else if (path.equals("/builds/" + BUILD_FILE))
		{
			sendBuild(exchange);
		}
		else if (path.equals("/downloads"))
		{
			answer(exchange, 200, "{\"result\":\"success\"}");
		}
		else if (path.equals("/api/authtoken"))
		{
			String email = form(body).get("email");
			if (email == null || (adminEmail != null && !adminEmail.equalsIgnoreCase(email)))
			{
				answer(exchange, 401, "{\"error\":\"not the administrator\"}");
				return;
			}
			String issued = UUID.randomUUID().toString();
			tokens.add(issued);
			answer(exchange, 200, "{\"authtoken\":\"" + issued + "\"}");
		}
		else if (path.startsWith("/api/") && !tokens.contains(token))
		{
			answer(exchange, 401, "{\"error\":\"invalid auth token\"}");
		}
		else if (path.equals("/api/import"))
		{
			int rows = body.isBlank() ? 0 : body.split("\r?\n").length - 1;
			tableRows.merge(table, rows, (old, added) -> "APPEND".equals(query.get("type")) ? old + added : added);
			answer(exchange, 200, "{\"importedRows\":" + rows + "}");
		}
		else if (path.equals("/api/rows"))
		{
			answer(exchange, tableRows.containsKey(table) ? 200 : 404, "{\"rows\":" + tableRows.getOrDefault(table, 0) + "}");
		}
		else
		{
			answer(exchange, path.equals("/") ? 200 : 404, "{\"server\":\"analytics\"}");
		}
	}

	/** The build: AnalyticsPlus/lib/AnalyticsPlus.jar (this class, runnable) and a filler of random bytes that gives it a size to watch. */
	private synchronized byte[] getBuild() throws IOException
	{
		if (build == null)
		{
			ByteArrayOutputStream jar = new ByteArrayOutputStream();
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, AnalyticsServer.class.getName());
			try (JarOutputStream out = new JarOutputStream(jar, manifest); InputStream in = AnalyticsServer.class.getResourceAsStream("AnalyticsServer.class"))
			{
				out.putNextEntry(new ZipEntry(AnalyticsServer.class.getName().replace('.', '/') + ".class"));
				in.transferTo(out);
			}
			byte[] filler = new byte[FILLER_MB * 1024 * 1024];
			new Random(7).nextBytes(filler);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip))
			{
				out.putNextEntry(new ZipEntry("AnalyticsPlus/lib/AnalyticsPlus.jar"));
				out.write(jar.toByteArray());
				out.putNextEntry(new ZipEntry("AnalyticsPlus/lib/filler.bin"));
				out.write(filler);
			}
			build = zip.toByteArray();
		}
		return build;
	}

	private void sendBuild(HttpExchange exchange) throws IOException
	{
		byte[] bytes = getBuild();
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			for (int offset = 0; offset < bytes.length; offset += 64 * 1024)
			{
				out.write(bytes, offset, Math.min(64 * 1024, bytes.length - offset));
				out.flush();
				Thread.sleep(64 * 1000L / kbPerSecond);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private static Map<String, String> form(String text)
	{
		Map<String, String> values = new ConcurrentHashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&"))
		{
			String[] parts = pair.split("=", 2);
			values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException
	{
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
