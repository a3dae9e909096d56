// Stand-in for the Microsoft Graph mail API that GraphMailSender uses, over HTTPS on 127.0.0.1: a
// draft from a Base64 MIME message (POST /v1.0/me/messages), file attachments posted to the draft or
// uploaded through an upload session in Content-Range chunks, the send of the draft, and a mail
// sent whole as JSON (POST /v1.0/me/sendMail, the sample mail). Its
// self-signed certificate for localhost is written as a trusted entry to a PKCS12 trust store (its
// password in the file "<trust store>.password"). Sent mails are kept with the Authorization headers
// of their requests.
package standin.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.Address;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers only POST on the /v1.0/me message paths and PUT on its own upload URLs. Every GET, PATCH
 * or DELETE, and every /users/{id} path, gets 404 here, while Graph serves them. The Authorization
 * header is only recorded, never checked, so a request with no token or any token succeeds, unlike
 * Graph, which answers 401.
 */
public class GraphServer
{
	/** An attachment of a mail; uploadSession tells whether it came through an upload session. */
	public record Attachment(String name, long size, String contentType, boolean inline, String contentId, boolean uploadSession, byte[] content)
	{
	}

	/** A draft, and after its send a sent mail; authorizations holds each request's header (null where none). */
	public record Mail(String id, String internetMessageId, String from, List<String> to, List<String> cc, String subject, String mime, String body, List<Attachment> attachments, List<String> authorizations)
	{
	}

	private record Upload(Mail draft, JSONObject item, ByteArrayOutputStream bytes)
	{
	}

	private static final Pattern MESSAGES = Pattern.compile("/v1\\.0/me/messages(?:/([^/]+)/(attachments|attachments/(?:microsoft\\.graph\\.)?createUploadSession|(?:microsoft\\.graph\\.)?send))?");
	private static final Pattern UPLOAD = Pattern.compile("/upload/([^/]+)");
	private static final Pattern SEND_MAIL = Pattern.compile("/v1\\.0/me/(?:microsoft\\.graph\\.)?sendMail");
	private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	private final Map<String, Mail> drafts = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private final List<Mail> sentMails = new CopyOnWriteArrayList<>();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "GraphServer");
		thread.setDaemon(true);
		return thread;
	});
	private HttpsServer server;
	private boolean logSent;

	public static GraphServer start(int port, File trustStoreFile) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		Instant now = Instant.now();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(365, ChronoUnit.DAYS)), name, keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
		X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		char[] password = UUID.randomUUID().toString().toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("localhost", keys.getPrivate(), password, new X509Certificate[] {certificate});
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("localhost", certificate);
		trustStoreFile.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(trustStoreFile.toPath()))
		{
			trustStore.store(out, password);
		}
		Files.writeString(new File(trustStoreFile.getPath() + ".password").toPath(), new String(password));

		GraphServer graph = new GraphServer();
		graph.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		graph.server.setHttpsConfigurator(new HttpsConfigurator(context));
		graph.server.setExecutor(graph.executor);
		graph.server.createContext("/", graph::handle);
		graph.server.start();
		return graph;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getServiceRoot()
	{
		return "https://localhost:" + getPort() + "/v1.0";
	}

	public List<Mail> getSentMails()
	{
		return Collections.unmodifiableList(sentMails);
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] body = exchange.getRequestBody().readAllBytes();
			Matcher messages = MESSAGES.matcher(path);
			Matcher upload = UPLOAD.matcher(path);
			if (method.equals("POST") && messages.matches() && messages.group(1) == null)
			{
				Mail draft = createDraft(body);
				draft.authorizations().add(authorization);
				drafts.put(draft.id(), draft);
				answer(exchange, 201, messageJson(draft));
			}
			else if (method.equals("POST") && messages.matches())
			{
				Mail draft = drafts.get(messages.group(1));
				if (draft == null)
				{
					answer(exchange, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
					return;
				}
				draft.authorizations().add(authorization);
				String action = messages.group(2);
				if (action.endsWith("send"))
				{
					drafts.remove(draft.id());
					sent(draft);
					answer(exchange, 202, null);
				}
				else if (action.equals("attachments"))
				{
					JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
					byte[] content = Base64.getDecoder().decode(json.optString("contentBytes", ""));
					// Takes a posted attachment of any size, unlike Graph, which refuses file
					// attachments above about 3 MB on this endpoint and wants an upload session
					// for them.
					answer(exchange, 201, attach(draft, json, content, false));
				}
				else
				{
					JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
					JSONObject item = json.has("AttachmentItem") ? json.getJSONObject("AttachmentItem") : json.getJSONObject("attachmentItem");
					String id = UUID.randomUUID().toString();
					uploads.put(id, new Upload(draft, item, new ByteArrayOutputStream()));
					// The session never expires here: expirationDateTime is only reported, while
					// Graph stops accepting chunks for an upload session once it has expired.
					JSONObject session = uploadState(0).put("uploadUrl", "https://localhost:" + getPort() + "/upload/" + id);
					answer(exchange, 201, session);
				}
			}
			else if (method.equals("POST") && SEND_MAIL.matcher(path).matches())
			{
				JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("message");
				String id = UUID.randomUUID().toString();
				List<String> to = new ArrayList<>();
				// Only toRecipients, subject and the body content are kept. ccRecipients,
				// bccRecipients, from and attachments in the JSON message are dropped here, while
				// Graph sends them.
				message.optJSONArray("toRecipients", new JSONArray()).forEach(r -> to.add(((JSONObject) r).getJSONObject("emailAddress").getString("address")));
				JSONObject messageBody = message.optJSONObject("body", new JSONObject());
				Mail mail = new Mail(id, "<" + id + "@localhost>", null, to, new ArrayList<>(), message.optString("subject"), null, messageBody.optString("content"), new ArrayList<>(), new ArrayList<>());
				mail.authorizations().add(authorization);
				sent(mail);
				answer(exchange, 202, null);
			}
			else if (method.equals("PUT") && upload.matches() && uploads.containsKey(upload.group(1)))
			{
				Upload session = uploads.get(upload.group(1));
				session.draft().authorizations().add(authorization);
				String rangeHeader = exchange.getRequestHeaders().getFirst("Content-Range");
				Matcher range = RANGE.matcher(rangeHeader == null ? "" : rangeHeader);
				long received = session.bytes().size();
				long total = session.item().optLong("size", -1);
				if (!range.matches() || Long.parseLong(range.group(1)) != received || Long.parseLong(range.group(3)) != total || Long.parseLong(range.group(2)) - received + 1 != body.length)
				{
					answer(exchange, 416, error("InvalidRange", "Content-Range " + rangeHeader + " does not follow the " + received + " bytes received of " + total));
					return;
				}
				session.bytes().write(body);
				if (session.bytes().size() < total)
				{
					answer(exchange, 202, uploadState(session.bytes().size()));
					return;
				}
				uploads.remove(upload.group(1));
				JSONObject attachment = attach(session.draft(), session.item(), session.bytes().toByteArray(), true);
				// The attachment id in this answer is not stored anywhere, so unlike with Graph it
				// cannot be fetched afterwards.
				exchange.getResponseHeaders().set("Location", getServiceRoot() + "/me/messages/" + session.draft().id() + "/attachments/" + attachment.getString("id"));
				answer(exchange, 201, attachment);
			}
			else
			{
				answer(exchange, 404, error("ResourceNotFound", "No " + method + " " + path));
			}
		}
		catch (Exception e)
		{
			answer(exchange, 400, error("ErrorInvalidRequest", String.valueOf(e)));
		}
		finally
		{
			exchange.close();
		}
	}

	private void sent(Mail mail)
	{
		sentMails.add(mail);
		if (logSent)
		{
			System.out.println("Sent " + mail.internetMessageId() + " from " + mail.from() + " to " + mail.to() + " cc " + mail.cc() + ": " + mail.subject() + ", attachments " + mail.attachments().stream().map(a -> a.name() + " (" + a.size() + " bytes" + (a.uploadSession() ? ", upload session)" : ")")).toList() + ", Authorization " + mail.authorizations());
		}
	}

	private static Mail createDraft(byte[] body) throws Exception
	{
		byte[] mime = Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).strip());
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
		String id = UUID.randomUUID().toString();
		String messageId = message.getMessageID() != null ? message.getMessageID() : "<" + id + "@localhost>";
		Address[] from = message.getFrom();
		return new Mail(id, messageId, from == null ? null : ((InternetAddress) from[0]).getAddress(), addresses(message.getRecipients(RecipientType.TO)), addresses(message.getRecipients(RecipientType.CC)), message.getSubject(), new String(mime, StandardCharsets.UTF_8), text(message), new CopyOnWriteArrayList<>(), Collections.synchronizedList(new ArrayList<>()));
	}

	private static List<String> addresses(Address[] addresses)
	{
		return addresses == null ? List.of() : List.of(addresses).stream().map(address -> ((InternetAddress) address).getAddress()).toList();
	}

	/** The first text part that is not an attachment. */
	private static String text(Part part) throws Exception
	{
		if (part.isMimeType("text/*") && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()))
		{
			return String.valueOf(part.getContent());
		}
		if (part.isMimeType("multipart/*"))
		{
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
			{
				String text = text(multipart.getBodyPart(i));
				if (text != null)
				{
					return text;
				}
			}
		}
		return null;
	}

	private static JSONObject attach(Mail draft, JSONObject json, byte[] content, boolean uploadSession)
	{
		Attachment attachment = new Attachment(json.getString("name"), content.length, json.optString("contentType", null), json.optBoolean("isInline"), json.optString("contentId", null), uploadSession, content);
		draft.attachments().add(attachment);
		return new JSONObject().put("@odata.type", "#microsoft.graph.fileAttachment").put("id", UUID.randomUUID().toString()).put("name", attachment.name()).put("contentType", attachment.contentType()).put("size", attachment.size()).put("isInline", attachment.inline()).put("contentId", attachment.contentId());
	}

	private static JSONObject messageJson(Mail mail)
	{
		JSONObject json = new JSONObject().put("id", mail.id()).put("internetMessageId", mail.internetMessageId()).put("subject", mail.subject()).put("isDraft", true);
		json.put("toRecipients", recipients(mail.to())).put("ccRecipients", recipients(mail.cc()));
		return mail.from() == null ? json : json.put("from", recipients(List.of(mail.from())).get(0));
	}

	private static JSONArray recipients(List<String> addresses)
	{
		JSONArray array = new JSONArray();
		addresses.forEach(address -> array.put(new JSONObject().put("emailAddress", new JSONObject().put("address", address))));
		return array;
	}

	private static JSONObject uploadState(long received)
	{
		return new JSONObject().put("expirationDateTime", Instant.now().plus(1, ChronoUnit.HOURS).toString()).put("nextExpectedRanges", new JSONArray().put(String.valueOf(received)));
	}

	private static JSONObject error(String code, String message)
	{
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	private static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException
	{
		byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		File trustStore = new File(args.length > 1 ? args[1] : "server/conf/truststores/mail_outgoing_graph.p12");
		GraphServer graph = start(port, trustStore);
		graph.logSent = true;
		System.out.println("Graph stand-in at " + graph.getServiceRoot() + ", trust store " + trustStore.getAbsolutePath());
	}
}
