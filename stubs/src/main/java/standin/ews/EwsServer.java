// Stand-in for an Exchange Web Services endpoint (Exchange.asmx), for the program's outgoing mail
// through ews-java-api. It answers CreateItem (SaveOnly drafts and SendOnly/SendAndSaveCopy sends),
// CreateAttachment, GetItem and SendItem over SOAP, keeps the drafts it was given and records each
// mail once it is sent. A request without an Authorization header gets a Basic challenge; any Basic
// or Bearer value is then accepted and kept with the mail.
package standin.ews;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EwsServer
{
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";

	/** A mail as the client gave it; in getSentMails() once it was sent. */
	public static class Mail
	{
		public String from;
		public final List<String> to = new ArrayList<>();
		public final List<String> cc = new ArrayList<>();
		public final List<String> bcc = new ArrayList<>();
		public String subject;
		public String body;
		public String bodyType;
		/** Internet headers set as extended properties, by name. */
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final List<Attachment> attachments = new ArrayList<>();
		public String internetMessageId;
		/** The Authorization value of each CreateItem and SendItem request for this mail, in order. */
		public final List<String> authorizations = new ArrayList<>();
		String itemId;
		int changes;
	}

	/** A file attachment of a mail; length is that of the decoded content. */
	public static class Attachment
	{
		public String name;
		public String contentId;
		public boolean inline;
		public int length;
	}

	private final HttpServer server;
	private final Map<String, Mail> items = new LinkedHashMap<>();
	private final List<Mail> sentMails = new CopyOnWriteArrayList<>();
	private int ids;
	private boolean log;

	private EwsServer(HttpServer server)
	{
		this.server = server;
		server.createContext("/EWS/Exchange.asmx", this::handle);
		server.start();
	}

	public static EwsServer start(int port) throws IOException
	{
		return new EwsServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/EWS/Exchange.asmx";
	}

	public List<Mail> getSentMails()
	{
		return sentMails;
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		byte[] request = exchange.getRequestBody().readAllBytes();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null)
		{
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
			answer(exchange, 401, "");
			return;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getElementsByTagNameNS(SOAP, "Body").item(0);
			Element operation = children(body, null).get(0);
			String name = operation.getLocalName();
			StringBuilder messages = new StringBuilder();
			if ("CreateItem".equals(name))
			{
				String disposition = operation.getAttribute("MessageDisposition");
				for (Element item : children(child(operation, "Items"), null))
				{
					Mail mail = readItem(item);
					mail.authorizations.add(authorization);
					if ("SaveOnly".equals(disposition))
					{
						mail.itemId = "item-" + ++ids;
						items.put(mail.itemId, mail);
						messages.append(message(name, "NoError", "<m:Items><t:Message>" + itemId(mail) + "</t:Message></m:Items>"));
					}
					else
					{
						sent(mail);
						messages.append(message(name, "NoError", "<m:Items/>"));
					}
				}
			}
			else if ("CreateAttachment".equals(name))
			{
				Mail mail = items.get(child(operation, "ParentItemId").getAttribute("Id"));
				for (Element file : children(child(operation, "Attachments"), "FileAttachment"))
				{
					if (mail == null)
					{
						messages.append(message(name, "ErrorItemNotFound", ""));
						continue;
					}
					Attachment attachment = new Attachment();
					attachment.name = text(file, "Name");
					attachment.contentId = text(file, "ContentId");
					attachment.inline = "true".equals(text(file, "IsInline"));
					// Only the decoded length of the content is kept and its bytes are dropped,
					// where an EWS server stores the file with the item and sends it with the
					// mail.
					attachment.length = Base64.getMimeDecoder().decode(String.valueOf(text(file, "Content"))).length;
					mail.attachments.add(attachment);
					mail.changes++;
					messages.append(message(name, "NoError", "<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"" + mail.itemId + "-" + mail.attachments.size() + "\" RootItemId=\"" + mail.itemId + "\" RootItemChangeKey=\"" + changeKey(mail) + "\"/></t:FileAttachment></m:Attachments>"));
				}
			}
			else if ("GetItem".equals(name) || "SendItem".equals(name))
			{
				for (Element id : children(child(operation, "ItemIds"), "ItemId"))
				{
					Mail mail = items.get(id.getAttribute("Id"));
					if (mail == null)
					{
						messages.append(message(name, "ErrorItemNotFound", ""));
					}
					else if (!id.getAttribute("ChangeKey").isEmpty() && !id.getAttribute("ChangeKey").equals(changeKey(mail)))
					{
						messages.append(message(name, "ErrorIrresolvableConflict", ""));
					}
					else if ("GetItem".equals(name))
					{
						// Whatever ItemShape the request names, the answer holds only the item id
						// and the InternetMessageId, where an EWS server returns the properties
						// that shape asks for.
						messages.append(message(name, "NoError", "<m:Items><t:Message>" + itemId(mail) + "<t:InternetMessageId>" + escape(mail.internetMessageId) + "</t:InternetMessageId></t:Message></m:Items>"));
					}
					else
					{
						mail.authorizations.add(authorization);
						sent(mail);
						messages.append(message(name, "NoError", ""));
					}
				}
			}
			else
			{
				messages.append(message(name, "ErrorInvalidOperation", ""));
			}
			// The ServerVersionInfo header is the same in every answer and the request's
			// RequestServerVersion is never read, where an EWS server reports its own build.
			answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Header>"
				+ "<h:ServerVersionInfo xmlns:h=\"" + T + "\" MajorVersion=\"15\" MinorVersion=\"0\" MajorBuildNumber=\"1497\" MinorBuildNumber=\"2\" Version=\"V2017_07_11\"/>"
				+ "</s:Header><s:Body><m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>" + messages
				+ "</m:ResponseMessages></m:" + name + "Response></s:Body></s:Envelope>");
		}
		catch (Exception e)
		{
			answer(exchange, 500, "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></s:Fault></s:Body></s:Envelope>");
		}
	}

	private Mail readItem(Element item)
	{
		Mail mail = new Mail();
		for (Element property : children(item, null))
		{
			String text = property.getTextContent();
			// Item properties other than the cases below are dropped, where an EWS server keeps
			// them on the item.
			switch (property.getLocalName())
			{
				case "From" -> mail.from = text(child(property, "Mailbox"), "EmailAddress");
				case "ToRecipients" -> children(property, "Mailbox").forEach(box -> mail.to.add(text(box, "EmailAddress")));
				case "CcRecipients" -> children(property, "Mailbox").forEach(box -> mail.cc.add(text(box, "EmailAddress")));
				case "BccRecipients" -> children(property, "Mailbox").forEach(box -> mail.bcc.add(text(box, "EmailAddress")));
				case "Subject" -> mail.subject = text;
				case "Body" ->
				{
					mail.body = text;
					mail.bodyType = property.getAttribute("BodyType");
				}
				case "ExtendedProperty" -> mail.headers.put(child(property, "ExtendedFieldURI").getAttribute("PropertyName"), child(property, "Value").getTextContent());
			}
		}
		mail.internetMessageId = "<" + UUID.randomUUID() + "@standin.ews>";
		return mail;
	}

	private void sent(Mail mail)
	{
		items.remove(mail.itemId);
		sentMails.add(mail);
		if (log)
		{
			System.out.println("EWS mail sent " + mail.internetMessageId + " from " + mail.from + " to " + mail.to + " cc " + mail.cc + " bcc " + mail.bcc
				+ " subject \"" + mail.subject + "\" (" + mail.bodyType + ", " + mail.attachments.size() + " attachments, headers " + mail.headers + ")");
		}
	}

	private static String itemId(Mail mail)
	{
		return "<t:ItemId Id=\"" + mail.itemId + "\" ChangeKey=\"" + changeKey(mail) + "\"/>";
	}

	private static String changeKey(Mail mail)
	{
		// The key counts only the attachments added, where an EWS server gives an opaque key that
		// changes on any update of the item; a draft saved as change-0 becomes change-1 after one
		// CreateAttachment, so a SendItem still carrying change-0 gets ErrorIrresolvableConflict.
		return "change-" + mail.changes;
	}

	/** One response message; a code other than NoError makes it an error, with the text and link key the client reads. */
	private static String message(String operation, String code, String content)
	{
		String error = "NoError".equals(code) ? "" : "<m:MessageText>" + code + "</m:MessageText>";
		return "<m:" + operation + "ResponseMessage ResponseClass=\"" + (error.isEmpty() ? "Success" : "Error") + "\">" + error + "<m:ResponseCode>" + code + "</m:ResponseCode>"
			+ (error.isEmpty() ? "" : "<m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>") + content + "</m:" + operation + "ResponseMessage>";
	}

	/** The element children of a node, all or those of one local name. */
	private static List<Element> children(Node parent, String name)
	{
		List<Element> elements = new ArrayList<>();
		NodeList nodes = parent == null ? null : parent.getChildNodes();
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getLocalName())))
			{
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}

	private static Element child(Node parent, String name)
	{
		List<Element> elements = children(parent, name);
		return elements.isEmpty() ? null : elements.get(0);
	}

	private static String text(Node parent, String name)
	{
		Element element = child(parent, name);
		return element == null ? null : element.getTextContent();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		EwsServer ews = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		ews.log = true;
		System.out.println("EWS stand-in listening at " + ews.getUrl());
	}
}
