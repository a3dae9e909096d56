/*
 * Reads the configured incoming and outgoing mail servers and turns them into ready connections,
 * alongside helpers for mail content, error ids and JSON replies. The server type selected in
 * GlobalConfig picks a table through TABLES, and getMailServerRow finds the row by auth type or by
 * ISENABLED. getOutgoingConnectionMap then builds a JavaMail session, an EWS service or a Graph
 * client from that row, while getIncomingConnectionMap opens a JavaMail store. getProxy and
 * getCustomTrustStoreModuleName feed the EWS and Graph paths. Common mail properties come from
 * getCommonMailProperty, which falls back to fixed defaults when the read fails.
 */
package com.adventnet.servicedesk.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphAuthProvider;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zoho.framework.utils.crypto.CryptoUtil;

import jakarta.mail.Authenticator;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Store;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The mail settings of the server and the helpers around them. The incoming and outgoing mail
 * server in use ("javamail", "ews" or "graph") are GlobalConfig MailServer.INCOMING and
 * MailServer.OUTGOING; each type has its tables (IncomingMailServer/OutgoingMailServer for
 * javamail, IncomingEWSServer/OutgoingEWSServer, IncomingGraphServer/OutgoingGraphServer) with a
 * row per auth type, ISENABLED marking the one in use. Common mail properties are GlobalConfig rows
 * of category CommonMailProperty.
 */
public class MailUtilities
{
	private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());
	private static final MailUtilities MAIL_UTILITIES = new MailUtilities();
	/**
	 * Keys are the direction prefix plus the server type, so "incoming." + "ews" gives
	 * IncomingEWSServer; any other server type finds no key.
	 */
	private static final Map<String, String> TABLES = Map.of("incoming.javamail", "IncomingMailServer", "outgoing.javamail", "OutgoingMailServer", "incoming.ews", "IncomingEWSServer", "outgoing.ews", "OutgoingEWSServer", "incoming.graph", "IncomingGraphServer", "outgoing.graph", "OutgoingGraphServer");

	public static MailUtilities getInstance()
	{
		return MAIL_UTILITIES;
	}

	/**
	 * Whitespace-only text counts as empty: "  " gives true, while " a " gives false.
	 */
	public static boolean isNullOrEmptyString(String text)
	{
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Null for a server type outside TABLES, such as "imap", which getMailServerRow turns into a
	 * null row.
	 */
	private static String getTableName(boolean isIncoming, String mailServer)
	{
		return TABLES.get((isIncoming ? "incoming." : "outgoing.") + mailServer);
	}

	public String getSelectedOutgoingServer() throws Exception
	{
		// The default "javamail" applies where GlobalConfig has no OUTGOING value in category
		// MailServer.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("OUTGOING", "MailServer", "javamail");
	}

	public String getSelectedIncomingServer() throws Exception
	{
		// The default "javamail" applies where GlobalConfig has no INCOMING value in category
		// MailServer.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("INCOMING", "MailServer", "javamail");
	}

	/** The row of the server type for the auth type; with a null auth type the enabled row. Null where there is none. */
	public static Row getMailServerRow(boolean isIncoming, String mailServer, MailAuthType authType) throws Exception
	{
		String table = getTableName(isIncoming, mailServer);
		// An unknown server type returns null before any query, the same result callers get for a
		// table with no matching row.
		if (table == null)
		{
			return null;
		}
		// Selecting by auth type matches AUTHTYPEID and ignores ISENABLED, so a disabled row is
		// returned when it is asked for by type.
		Criteria criteria = authType == null ? new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL) : new Criteria(Column.getColumn(table, "AUTHTYPEID"), authType.getId(), QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get(table, criteria).getRow(table);
	}

	public DataObject getEnabledIncomingJavaMailServer() throws Exception
	{
		// Unlike getMailServerRow, this reads the javamail table directly, whatever server type is
		// selected.
		return DataAccessUtil.getInstance().get("IncomingMailServer", new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	public DataObject getEnabledIncomingEwsMailServer() throws Exception
	{
		return DataAccessUtil.getInstance().get("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	/** The proxy of the server's row, or null where it names none. */
	public static Proxy getProxy(boolean isIncoming, String mailServer, MailAuthType authType) throws Exception
	{
		Row row = getMailServerRow(isIncoming, mailServer, authType);
		// Each step passes null on: no row, no PROXYID, or no NetworkProxyDetails row all end in a
		// null result.
		Long proxyId = row == null ? null : row.getLong("PROXYID");
		Row proxy = proxyId == null ? null : DataAccessUtil.getInstance().get("NetworkProxyDetails", new Criteria(Column.getColumn("NetworkProxyDetails", "ID"), proxyId, QueryConstants.EQUAL)).getRow("NetworkProxyDetails");
		// PORT is stored as a string and parsed, so a non-numeric port throws
		// NumberFormatException; the proxy is always of HTTP type.
		return proxy == null ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getString("HOST"), Integer.parseInt(proxy.getString("PORT"))));
	}

	/** The trust-store module of a server (e.g. "mail_outgoing_graph"), used where a custom trust store is configured for it. */
	public String getCustomTrustStoreModuleName(String direction, String mailServer, MailAuthType authType)
	{
		// The outgoing path passes "outgoing"; the name is given to the EWS service and checked
		// with MailPKIXPathUtil for Graph.
		return "mail_" + direction + "_" + mailServer;
	}

	public String getIncomingMailAliases() throws Exception
	{
		// Reads the enabled row of whichever incoming type is selected; null where none is enabled
		// or the type is unknown.
		Row row = getMailServerRow(true, getSelectedIncomingServer(), null);
		return row == null ? null : row.getString("EMAILADDRESS");
	}

	/**
	 * The sender settings of the outgoing server type: its enabled row, with the mail session, the
	 * EWS service (HOST is its URL) or the Graph client (HOST is its service root) made from it, each
	 * trusting the module's custom trust store where one is configured. A missing row is refused with 405.
	 */
	public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws Exception
	{
		// The null auth type makes getMailServerRow pick the enabled row.
		return getOutgoingConnectionMap(getMailServerRow(false, mailServer, null), mailServer);
	}

	public SenderConnectionMap getOutgoingConnectionMap(String mailServer, String authType) throws Exception
	{
		// Any authType other than "oauth" in any case, null included, picks the BASIC row, enabled
		// or not.
		return getOutgoingConnectionMap(getMailServerRow(false, mailServer, "oauth".equalsIgnoreCase(authType) ? MailAuthType.OAUTH : MailAuthType.BASIC), mailServer);
	}

	private SenderConnectionMap getOutgoingConnectionMap(Row row, String mailServer) throws Exception
	{
		// Checked before anything is built, so the caller gets a MailException rather than a
		// half-filled map; an unknown server type also ends here because its row is null.
		if (row == null)
		{
			throw new MailException("Outgoing mail server is not configured", 405);
		}
		SenderConnectionMap map = new SenderConnectionMap(mailServer);
		map.setHost(row.getString("HOST"));
		map.setAlternateHost(row.getString("ALTERNATEHOST"));
		map.setPortNumber(row.getLong("PORT"));
		map.setProtocol(row.getString("PROTOCOL"));
		map.setAuthType(MailAuthType.fromId(row.getLong("AUTHTYPEID")));
		map.setUsername(row.getString("USERNAME"));
		// PASSWORD is stored encrypted and decrypted here, so the session, the EWS credentials and
		// the map all get the plain value.
		map.setPassword(row.getString("PASSWORD") == null ? null : CryptoUtil.decrypt(row.getString("PASSWORD")));
		map.setFromAddress(row.getString("EMAILADDRESS"));
		map.setFromName(row.getString("SENDERNAME"));
		map.setProxyId(row.getLong("PROXYID"));
		map.setOauthCredId(row.getLong("OAUTHCREDENTIALID"));
		// SMTP auth is required exactly when a non-blank user name is set, the same test
		// getSession uses for mail.smtp.auth and for attaching an Authenticator.
		map.setSMTPAuthRequired(!isNullOrEmptyString(map.getUsername()));
		// Worked out before the branch because both the EWS and Graph paths use it.
		String trustStoreModule = getCustomTrustStoreModuleName("outgoing", mailServer, map.getAuthType());
		// No final else is needed: a server type outside the three has no row and was refused
		// above.
		if ("javamail".equals(mailServer))
		{
			// Only PROTOCOL "tls" in any case turns STARTTLS on; any other value, such as "ssl",
			// passes false.
			map.setSession(getSession("smtp", map.getHost(), map.getPortNumber(), "tls".equalsIgnoreCase(map.getProtocol()), map.getUsername(), map.getPassword(), map.isDebugEnabled()));
		}
		else if ("ews".equals(mailServer))
		{
			// The service comes from the direction and auth type; HOST is parsed as a URI, so a
			// malformed value throws URISyntaxException.
			CommonExchangeService service = CommonExchangeService.getInstance("outgoing", map.getAuthType());
			service.setUrl(new URI(map.getHost()));
			service.setCustomTrustStoreModule(trustStoreModule);
			// OAuth sets an authorization header from the stored credential id, while basic auth
			// uses the decrypted user name and password instead.
			if (map.getAuthType() == MailAuthType.OAUTH)
			{
				OauthMailUtil.getInstance().setHeader(service, map.getOauthCredId(), false, mailServer);
			}
			else
			{
				service.setCredentials(new WebCredentials(map.getUsername(), map.getPassword()));
			}
			map.setExchangeService(service);
		}
		else if ("graph".equals(mailServer))
		{
			// GraphAuthProvider reads its settings from this map; the proxy looked up here is
			// reused for the HTTP client below.
			HashMap<String, Object> graphMap = new HashMap<>();
			graphMap.put("ISINCOMING", false);
			graphMap.put("GRAPHOAUTHCREDID", map.getOauthCredId());
			graphMap.put("GRAPHPROXY", getProxy(false, mailServer, map.getAuthType()));
			GraphAuthProvider authProvider = new GraphAuthProvider(graphMap);
			authProvider.setCustomHosts(new String[] {new URI(map.getHost()).getHost()});
			// Starts from the Graph library's default client for this auth provider and changes
			// only the proxy and, below, TLS trust.
			OkHttpClient.Builder client = HttpClients.createDefault(authProvider).newBuilder().proxy((Proxy) graphMap.get("GRAPHPROXY"));
			// With a custom trust store for the module, TLS uses only that module's trust manager;
			// otherwise the client keeps its default trust.
			if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(trustStoreModule))
			{
				X509TrustManager trustManager = MailPKIXPathUtil.getInstance().getTrustStoreForModule(trustStoreModule);
				SSLContext context = SSLContext.getInstance("TLS");
				// Null key managers and a null random source leave the JSSE defaults for those.
				context.init(null, new TrustManager[] {trustManager}, null);
				client.sslSocketFactory(context.getSocketFactory(), trustManager);
			}
			// Stored first because the Graph client below is built from map.getHttpClient().
			map.setHttpClient(client.build());
			GraphServiceClient<Request> graphClient = GraphServiceClient.builder().authenticationProvider(authProvider).httpClient(map.getHttpClient()).buildClient();
			// The service root is the full HOST, not only its host part.
			graphClient.setServiceRoot(map.getHost());
			map.setGraphServiceClient(graphClient);
		}
		return map;
	}

	/** A mail session for the protocol's host and port, signing in where a user name is given. */
	private Session getSession(String protocol, String host, Long port, boolean startTls, String userName, String password, boolean debug)
	{
		Properties props = new Properties();
		props.setProperty("mail.host", host);
		props.setProperty("mail." + protocol + ".host", host);
		props.setProperty("mail." + protocol + ".port", String.valueOf(port));
		// JavaMail reads these as milliseconds: 20 seconds to connect and 60 seconds for each
		// read.
		props.setProperty("mail." + protocol + ".connectiontimeout", "20000");
		props.setProperty("mail." + protocol + ".timeout", "60000");
		props.setProperty("mail." + protocol + ".starttls.enable", String.valueOf(startTls));
		// Auth is on exactly when a non-blank user name is given, and the same test decides below
		// whether an Authenticator is attached.
		props.setProperty("mail." + protocol + ".auth", String.valueOf(!isNullOrEmptyString(userName)));
		// Lets session.getStore() with no argument use this protocol as well.
		props.setProperty("mail.store.protocol", protocol);
		Session session = isNullOrEmptyString(userName) ? Session.getInstance(props) : Session.getInstance(props, new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(userName, password);
			}
		});
		// Debug output follows the caller's flag: the map's flag for outgoing, maildebug for
		// incoming.
		session.setDebug(debug);
		return session;
	}

	/**
	 * A connection to the incoming javamail server's inbox (IMAP or POP): result 1 where connected
	 * with the count of pending mails, and over IMAP the same for the error folder where it is on.
	 * With keepOpen false the store is closed before returning.
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean keepOpen) throws Exception
	{
		String mailServer = getSelectedIncomingServer();
		Row row = getMailServerRow(true, mailServer, null);
		if (row == null)
		{
			throw new MailException("Incoming mail server is not configured", 405);
		}
		FetcherConnectionMap map = new FetcherConnectionMap(mailServer);
		// PROTOCOL is lowercased so that values such as "IMAPS" pass the startsWith test below.
		String protocol = row.getString("PROTOCOL").toLowerCase();
		map.setProtocol(protocol);
		// Both imap and imaps count as IMAP through startsWith.
		map.setIsImapConnection(protocol.startsWith("imap"));
		map.setAuthType(MailAuthType.fromId(row.getLong("AUTHTYPEID")));
		// An unset FOLDER falls back to INBOX.
		map.setDefaultFolderName(row.getString("FOLDER") == null ? "INBOX" : row.getString("FOLDER"));
		// The session gets no user name, so no Authenticator is attached; the credentials go to
		// store.connect below instead.
		Session session = getSession(protocol, row.getString("HOST"), row.getLong("PORT"), false, null, null, isMailDebugEnabled());
		map.setSessionObject(session);
		try
		{
			Store store = session.getStore(protocol);
			// The stored PASSWORD is decrypted just for this connect.
			store.connect(row.getString("USERNAME"), CryptoUtil.decrypt(row.getString("PASSWORD")));
			map.setStoreObject(store);
			Folder inbox = store.getFolder(map.getDefaultFolderName());
			map.setDefaultFolder(inbox);
			// The pending count is the folder's message count at connect time.
			map.setPendingCount((long) inbox.getMessageCount());
			// 1 marks success; a MessagingException anywhere in this block replaces it with -1
			// below.
			map.setConnectionResult(1L);
			// POP3 offers only the inbox, so the error folder is looked at only over IMAP and only
			// while ERRORFOLDERENABLED is true.
			if (map.isImapConnection() && Boolean.TRUE.equals(getCommonMailProperty("ERRORFOLDERENABLED")))
			{
				Folder errorFolder = store.getFolder(String.valueOf(getCommonMailProperty("ERRORFOLDER")));
				map.setErrorFolder(errorFolder);
				// -2 marks a missing error folder, which getErrorFolderExceptionMessage turns into
				// its missing-folder text, and the error count then stays 0.
				map.setErrorConnectionResult(errorFolder.exists() ? 1L : -2L);
				map.setErrorMailsCount(errorFolder.exists() ? (long) errorFolder.getMessageCount() : 0L);
			}
			// With keepOpen true, the open store and folders stay in the map for the caller to use
			// and close.
			if (!keepOpen)
			{
				store.close();
			}
		}
		catch (MessagingException e)
		{
			// Connect and folder failures are logged at INFO and reported as -1 in the map rather
			// than thrown; if connect failed, no store is set.
			LOGGER.log(Level.INFO, "Could not connect to the incoming mail server", e);
			map.setConnectionResult(-1L);
		}
		return map;
	}

	/** maildebug (false), ERRORFOLDERENABLED (true) and ERRORFOLDER ("SDPErrorMails") from GlobalConfig CommonMailProperty. */
	public Object getCommonMailProperty(String property)
	{
		// Defaults are "SDPErrorMails" for ERRORFOLDER, "true" for ERRORFOLDERENABLED and "false"
		// for any other name, such as maildebug.
		String defaultValue = "ERRORFOLDER".equals(property) ? "SDPErrorMails" : "ERRORFOLDERENABLED".equals(property) ? "true" : "false";
		try
		{
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(property, "CommonMailProperty", defaultValue);
			// Only ERRORFOLDER comes back as a String; every other property is a Boolean, true
			// only for "true" in any case.
			return "ERRORFOLDER".equals(property) ? value : Boolean.valueOf(value);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Common mail property " + property + " could not be read", e);
			// A failed read yields the same typed default, so callers can cast without a null
			// check.
			return "ERRORFOLDER".equals(property) ? defaultValue : Boolean.valueOf(defaultValue);
		}
	}

	public boolean isMailDebugEnabled()
	{
		// The cast holds because any property name but ERRORFOLDER yields a Boolean.
		return (Boolean) getCommonMailProperty("maildebug");
	}

	/** System mails carry the server's instance id, so the server can tell its own mails when they come back. */
	public void preHookForSendMail(OutgoingMail outgoingMail)
	{
		// Only system notifications without an id get one; an id already set is kept.
		if (outgoingMail.systemNotification && isNullOrEmptyString(outgoingMail.instanceId))
		{
			outgoingMail.instanceId = getInstanceIdHeaderValue();
		}
	}

	/** The id of this server instance, made once and kept in GlobalConfig ServerSettings.INSTANCE_ID. */
	public String getInstanceIdHeaderValue()
	{
		try
		{
			GlobalConfigUtil config = GlobalConfigUtil.getInstance();
			String instanceId = config.getGlobalConfigValue("INSTANCE_ID", "ServerSettings");
			// The first call with no stored id makes a random UUID and saves it, so later calls
			// return that same value.
			if (instanceId == null)
			{
				instanceId = UUID.randomUUID().toString();
				config.addOrUpdateGlobalConfig("INSTANCE_ID", "ServerSettings", instanceId);
			}
			return instanceId;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "The instance id could not be read", e);
			// Any failure gives an empty header value instead of an exception, so sending goes on.
			return "";
		}
	}

	/** Removes scripts and other unsafe markup from a mail's subject or body, keeping formatting and images. */
	public String sanitizeContent(String content)
	{
		// Uses the relaxed safelist, adding cid: and data: as image sources so that inline images
		// by content id or embedded data survive. The empty base URI with preserveRelativeLinks
		// keeps relative links as written, and prettyPrint off keeps the original whitespace.
		return content == null ? null : Jsoup.clean(content, "", Safelist.relaxed().addProtocols("img", "src", "cid", "data").preserveRelativeLinks(true), new org.jsoup.nodes.Document.OutputSettings().prettyPrint(false));
	}

	public static boolean isESMOperation()
	{
		return false;
	}

	public void logSendingError(OutgoingMail outgoingMail, Exception exception)
	{
		// Takes the code from a MailException or a ServiceDeskException, else 0, so a plain
		// IOException is logged as "failed with 0".
		int errorCode = exception instanceof MailException ? ((MailException) exception).getErrorCode() : exception instanceof ServiceDeskException ? ((ServiceDeskException) exception).getErrorCode() : 0;
		LOGGER.log(Level.SEVERE, "Mail to " + outgoingMail.toAddress + " (" + outgoingMail.title + ") failed with " + errorCode + ": " + exception.getMessage());
	}

	/** Whether mails are going through the alternate host since the primary failed; forgotten when the outgoing settings change. */
	public boolean sendingUsingAlternateHost()
	{
		// Only the presence of the cache entry matters; the stored alternate host is not read
		// here.
		return CacheUtil.getFromCache("SENDING_USING_ALTERNATE_HOST") != null;
	}

	public void setSendingUsingAlternateHost(String alternateHost)
	{
		// The entry holds the alternate host and is listed under the OutgoingMailServer table.
		CacheUtil.addToCache("SENDING_USING_ALTERNATE_HOST", alternateHost, List.of("OutgoingMailServer"));
	}

	/**
	 * Keeps in the map the inline images (MediaDetails) that exist; the rest stay in the given map,
	 * whose URLs the caller strips from the mail.
	 */
	public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail, HashMap<Long, String> imageIdVsUrls) throws Exception
	{
		HashMap<Long, String> authorized = new HashMap<>();
		// Looks up all given ids at once with IN rather than one query per image.
		DataObject media = DataAccessUtil.getInstance().get("MediaDetails", new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), imageIdVsUrls.keySet().toArray(), QueryConstants.IN));
		Iterator<Row> rows = media.getRows("MediaDetails");
		while (rows.hasNext())
		{
			Long mediaId = rows.next().getLong("MEDIAID");
			// Moves each found id from the given map to the result: {1:a, 2:b} with only 1 in
			// MediaDetails returns {1:a} and leaves {2:b} in the given map.
			authorized.put(mediaId, imageIdVsUrls.remove(mediaId));
		}
		return authorized;
	}

	public static JSONObject constructResponseMessage(String status, String message)
	{
		// A fresh object with status and message; the three-argument form adds detail to it.
		return new JSONObject().put("status", status).put("message", message);
	}

	public static JSONObject constructResponseMessage(String status, String message, String detail)
	{
		return constructResponseMessage(status, message).put("detail", detail);
	}

	/**
	 * The write helpers put into the caller's object, replacing any status and message already
	 * there.
	 */
	public static void writeSuccess(JSONObject result, String message)
	{
		result.put("status", "success").put("message", message);
	}

	public static void writeFailure(JSONObject result, String message)
	{
		result.put("status", "failure").put("message", message);
	}

	public static void writeInfo(JSONObject result, String message)
	{
		result.put("status", "info").put("message", message);
	}

	public static void writeResponse(HttpServletResponse response, JSONObject result)
	{
		try
		{
			// The content type and charset are set before getWriter so that the writer encodes in
			// UTF-8.
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write(result.toString());
		}
		catch (IOException e)
		{
			// A write failure is only logged; the caller is not told.
			LOGGER.log(Level.SEVERE, "The response could not be written", e);
		}
	}

	/** -37 where the proxy refused the sign-in (407), else -36: the proxy could not be reached. */
	public int getErrorIdForProxyException(Exception exception, String mailServer)
	{
		// String.valueOf turns a null message into "null", which holds no "407", so it gives -36.
		return String.valueOf(exception.getMessage()).contains("407") ? -37 : -36;
	}

	public String getMailErrorMessage(int errorId)
	{
		return "Mail server error " + errorId;
	}

	/** -30: EWS refused or could not be reached; the cause is in the log. */
	public int getEWSErrorIdForException(Exception exception)
	{
		return -30;
	}

	/** The error id of a Graph failure: -31 where the sign-in was refused, else -30. */
	public int getGraphErrorCode(com.microsoft.graph.core.ClientException exception, boolean isIncoming)
	{
		// As with proxies, a null message becomes "null" and maps to -30.
		return String.valueOf(exception.getMessage()).contains("401") ? -31 : -30;
	}

	public String getErrorFolderExceptionMessage(Integer errorId)
	{
		// Only -2 gets the missing-folder text; null and every other id get the unreachable one.
		return errorId != null && errorId == -2 ? "The error folder does not exist" : "The error folder could not be reached";
	}

	/** Records a change of the mail settings: operation, module, action and result, with who and when. */
	public void populateMailConfigHistory(DataObject oldData, DataObject newData, HashMap<String, Object> params) throws Exception
	{
		// Each call adds one MailConfigHistory row: params as JSON in DETAILS, the current user
		// id, and the time in milliseconds.
		DataObject history = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("MailConfigHistory");
		row.set("DETAILS", new JSONObject(params).toString());
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("CREATEDTIME", System.currentTimeMillis());
		history.addRow(row);
		ResourcesUtil.getInstance().add(history);
	}
}
