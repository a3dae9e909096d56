/*
 * Answers questions about the server, the signed-in user and the portal through one shared
 * instance. Most answers are single reads of the database through DataAccessUtil and DBUtilities,
 * or of settings through GlobalConfigUtil. User-specific answers come from the credential bound to
 * the current thread, from the request's session, or from the portal that MDHThreadLocal holds for
 * the thread. Callers must therefore run after sign-in and portal selection. Private helpers build
 * the id-list and id-to-name queries that the public lookups share. Contact rows and login-module
 * rows are kept in CacheUtil entries tied to their tables.
 */
package com.adventnet.servicedesk.utils;

import java.io.File;
import java.io.FileReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Hashtable;
import org.jsoup.Jsoup;
import com.adventnet.ds.query.Join;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

/**
 * Facts of the server and of the signed-in user of the running request.
 */
public class ServiceDeskUtil
{
	private static final ServiceDeskUtil SERVICE_DESK_UTIL = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return SERVICE_DESK_UTIL;
	}

	/** The user id of the signed-in user of this thread, or null. */
	public Long getUserId()
	{
		Credential credential = AuthUtil.getUserCredential();
		return credential == null ? null : credential.getUserId();
	}

	/**
	 * ResourcesUtil ignores the user, so this always answers dd-MMM-yyyy.
	 */
	public static String getDateFormatForUser(Long userId)
	{
		return ResourcesUtil.getInstance().getUserDateFormat(userId);
	}

	/** The credential of the signed-in user of this thread, or null. */
	public Credential getLoggedInUserCredentials()
	{
		return AuthUtil.getUserCredential();
	}

	/** The user's name (AaaUser), or null for an unknown user. */
	public String getUserName(Long userId) throws Exception
	{
		// The name is FIRST_NAME only. An id with no AaaUser row gets no map entry, so get returns
		// null.
		return getNames("AaaUser", "USER_ID", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), false, 0).get(userId);
	}

	/** The login id (AaaLogin) of the signed-in user of this thread, or null. */
	public Long getLoginId() throws Exception
	{
		Credential credential = AuthUtil.getUserCredential();
		// Finds the login by the credential's login name rather than its user id, and casts the
		// found value to Long.
		return credential == null ? null : (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), credential.getLoginName(), QueryConstants.EQUAL), "LOGIN_ID");
	}

	/** The GlobalConfig rows, cached until the table changes. */
	public DataObject getGlobalConfigCache() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigCache();
	}

	/** The user id that the sign-in put in the request's session, or null. */
	public Long getLoggedInUserID(HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		// getSession(false) keeps the lookup from creating a session. The attribute is cast, so
		// whatever stores "userID" must store a Long.
		return session == null ? null : (Long) session.getAttribute("userID");
	}

	/** The request user's stored preference of the key (UserPersonalize, PERSONALIZEKEY "<key>_<user id>"); null where none is stored. */
	public String getUserPreference(HttpServletRequest request, String key) throws Exception
	{
		Long userId = getLoggedInUserID(request);
		// The key carries the user id, and the row must also be created by that user. With no
		// session, the id is null and the key becomes "<key>_null".
		Criteria criteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key + "_" + userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPersonalize", "CREATEDBY"), userId, QueryConstants.EQUAL));
		return (String) DBUtilities.getInstance().getResultObject("UserPersonalize", criteria, "PERSONALIZEDDATA");
	}

	public boolean isUserContainsRole(String roleName)
	{
		Credential credential = AuthUtil.getUserCredential();
		// Uses the thread's credential, not the request. With no sign-in the answer is false.
		return credential != null && credential.getRoles().contains(roleName);
	}

	/** The support groups (the queues of QueueDefinition) the technician is a member of (QueueTechnician). */
	public List<Long> getGroupsForTechnician(Long technicianId) throws Exception
	{
		return getColumnValues("QueueTechnician", new Criteria(Column.getColumn("QueueTechnician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL), "QUEUEID");
	}

	/** The roles of the user's account: role id to name. */
	public Map<Long, String> getAssociatedRolesForUser(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
		// Walks role, authorized role, account and login by inner joins. Only roles granted to an
		// account with a login of the user are returned, and a user with no login gets an empty
		// map.
		query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		Map<Long, String> roles = new LinkedHashMap<>();
		// The LinkedHashMap keeps the query's row order. A role reached through two accounts is
		// put twice under the same id and kept once.
		DataAccessUtil.getInstance().get(query).getRows("AaaRole").forEachRemaining(row -> roles.put(row.getLong("ROLE_ID"), row.getString("NAME")));
		return roles;
	}

	/** Whether users see only the sites they are associated with: GlobalConfig RESTRICTED_ACCESS (category SITES) is true. */
	public boolean isRestrictedAccess() throws Exception
	{
		// parseBoolean gives false for anything but "true" in any case, including an unset value
		// (null).
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("RESTRICTED_ACCESS", "SITES"));
	}

	/** How many entries a site list shows at most: GlobalConfig SITE_LISTING (category SITES), else 100. */
	public String getSiteListing() throws Exception
	{
		// Returned as stored text. Callers parse it, and a non-numeric value is not checked here.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE_LISTING", "SITES", "100");
	}

	/**
	 * The ids of the sites the user is associated with (UserSiteMapping). A user's sites hold for
	 * every module.
	 */
	public Vector<Long> getSites(Long userId, String moduleName) throws Exception
	{
		// moduleName is not used in the query. With no sort, the order is whatever the database
		// returns.
		return new Vector<>(getColumnValues("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL), "SITEID"));
	}

	/** The sites the user is associated with, by name: site id to name. */
	public Map<Long, String> getUserSites(Long userId) throws Exception
	{
		// Two queries: the user's site ids first, then the names of those sites, sorted by name.
		return getNames("SiteDefinition", "SITEID", "NAME", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), getSites(userId, null), QueryConstants.IN), true, 0);
	}

	/**
	 * At most count sites whose name holds the search text in any case (every site where it is
	 * blank), by name where orderByName, else by id: site id to name.
	 */
	public Map<Long, String> getAllMatchingSites(boolean orderByName, int count, String searchText) throws Exception
	{
		// A blank search gives a null criterion, so every site qualifies. With count 0, getNames
		// sets no range and returns all sites.
		return getNames("SiteDefinition", "SITEID", "NAME", nameCriteria("SiteDefinition", "NAME", searchText), orderByName, count);
	}

	/** The name of the site, or null where there is no such site. */
	public String getSiteName(Long siteId) throws Exception
	{
		return getNames("SiteDefinition", "SITEID", "NAME", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL), false, 0).get(siteId);
	}

	/** Every software manufacturer (SoftwareManufacturer), by name. */
	public DataObject getSoftwareManufacturerList() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
		query.addSortColumn(new SortColumn(Column.getColumn("SoftwareManufacturer", "NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * At most count requesters (users who are not technicians) of the request's portal whose name
	 * holds the search text, by name: user id to name. Site -1 stands for any site; null, or -2
	 * (the "not in any site" option), for the users in no site.
	 */
	public Map<Long, String> getAllUser(Long siteId, Integer count, String searchText) throws Exception
	{
		// count is unboxed for getPortalUsers, so a null count throws NullPointerException. Pass 0
		// for no limit.
		return getPortalUsers(siteId, false, count, searchText);
	}

	/**
	 * The technicians of the request's portal in the site (-1: any site) whose name holds the search
	 * text, by name: user id to name. Every technician may handle purchases.
	 */
	public Map<Long, String> getTechniciansForPurchase(Long siteId, String searchText) throws Exception
	{
		// Count 0, so every matching technician is returned.
		return getPortalUsers(siteId, true, 0, searchText);
	}

	/**
	 * Reads the portal's user ids with the matching ISTECHNICIAN flag and filters them by site in
	 * memory. It then fetches the names of the remaining ids, sorted by name. Example: portal
	 * users {1, 2, 3}, with only user 2 mapped to site 5. Site 5 keeps {2}; -2 or null keeps {1,
	 * 3}; -1 keeps all three.
	 */
	private Map<Long, String> getPortalUsers(Long siteId, boolean technicians, int count, String searchText) throws Exception
	{
		// The portal comes from MDHThreadLocal, so the thread's help desk must be set before the
		// call.
		Criteria portal = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "ISTECHNICIAN"), technicians, QueryConstants.EQUAL));
		List<Long> userIds = getColumnValues("PortalUsers", portal, "USERID");
		// null is tested first, so the unboxing comparison with -2L never meets a null.
		if (siteId == null || siteId == -2L)
		{
			// Takes every mapping row of every site, so any user mapped to any site is dropped.
			userIds.removeAll(getColumnValues("UserSiteMapping", null, "USERID"));
		}
		else if (siteId != -1L)
		{
			userIds.retainAll(getColumnValues("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "USERID"));
		}
		// The in-memory id list becomes one IN criterion, whose size grows with the portal's user
		// count.
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, QueryConstants.IN).and(nameCriteria("AaaUser", "FIRST_NAME", searchText));
		return getNames("AaaUser", "USER_ID", "FIRST_NAME", criteria, true, count);
	}

	/** Names that hold the search text in any case; null (no condition) for a blank search. */
	private Criteria nameCriteria(String table, String column, String searchText)
	{
		// Trims the text and wraps it in * wildcards for a LIKE match; the last argument false
		// makes it ignore case. Example: "  Main " becomes "*Main*".
		return searchText == null || searchText.trim().isEmpty() ? null : new Criteria(Column.getColumn(table, column), "*" + searchText.trim() + "*", QueryConstants.LIKE, false);
	}

	private List<Long> getColumnValues(String table, Criteria criteria, String column) throws Exception
	{
		List<Long> values = new ArrayList<>();
		// getPortalUsers passes a null criterion here to take every UserSiteMapping row.
		Iterator<Object> it = DataAccessUtil.getInstance().get(table, criteria).get(table, column);
		while (it.hasNext())
		{
			// Each value is cast, so the column must hold Long values or the call throws
			// ClassCastException.
			values.add((Long) it.next());
		}
		return values;
	}

	/** Id to name of the rows that meet the criteria, by name or by id, at most count (0: all). */
	private Map<Long, String> getNames(String table, String idColumn, String nameColumn, Criteria criteria, boolean orderByName, int count) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.setCriteria(criteria);
		// Ascending on the name column or the id column. Range(1, count) then takes the first
		// count rows of that order; count 10 gives rows 1 to 10.
		query.addSortColumn(new SortColumn(Column.getColumn(table, orderByName ? nameColumn : idColumn), true));
		if (count > 0)
		{
			query.setRange(new Range(1, count));
		}
		Map<Long, String> names = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(table);
		while (rows.hasNext())
		{
			Row row = rows.next();
			// A later row with the same id replaces the earlier name but keeps the earlier
			// position.
			names.put(row.getLong(idColumn), row.getString(nameColumn));
		}
		return names;
	}

	/** The mail address of the user (AaaContactInfo), or null where the user has none. */
	public String getUserEMailID(Long userId) throws Exception
	{
		// Reads through the LRU cache. getRow gives the first AaaContactInfo row, so a user with
		// several contacts yields one address.
		Row contact = getUserFromLRUCache(userId).getRow("AaaContactInfo");
		return contact == null ? null : contact.getString("EMAILID");
	}

	/** The id of the system user, the owner of what the server does by itself: the user of the login "system". */
	public Long getSystemUser() throws Exception
	{
		// Same lookup as getLoginId, but by the fixed login name "system", and it returns USER_ID.
		return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "system", QueryConstants.EQUAL), "USER_ID");
	}

	/** A setting of attachments: GlobalConfig, category AttachmentConfig. */
	public String getAttachmentConfigParamValue(String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "AttachmentConfig");
	}

	/** The largest attachment allowed: GlobalConfig FileAttachmentSize, category AttachmentConfig. */
	public String getFileAttachmentSize() throws Exception
	{
		return getAttachmentConfigParamValue("FileAttachmentSize");
	}

	public String getProductName()
	{
		return "ServiceDesk";
	}

	/** This is the service-desk build. */
	public boolean isServiceDeskBuild()
	{
		return true;
	}

	/** This is the service-desk build, not the asset build. */
	public boolean isAssetBuild()
	{
		return false;
	}

	/**
	 * A new instance of the class that server/conf/util-classes.properties names for the key, or
	 * null where it names none.
	 */
	public static Object getUtilClassInstance(String key, Object[] arguments) throws Exception
	{
		Properties classes = new Properties();
		// Read on every call with nothing cached, so an edit takes effect at once. A missing file
		// throws from the FileReader.
		try (FileReader reader = new FileReader(new File(SDDataManager.getInstance().getConfDir(), "util-classes.properties"), StandardCharsets.UTF_8))
		{
			classes.load(reader);
		}
		String className = classes.getProperty(key);
		// The class is loaded and built through its no-argument constructor. A class without an
		// accessible one fails with an exception.
		return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** Edition checks: this is the standard edition, neither MSP nor SCP. */
	public static boolean isMSPLicense()
	{
		return false;
	}

	public static boolean isSCPLicense()
	{
		return false;
	}

	public static boolean isMSPOrSCP()
	{
		// Both checks are constant false, so this is always false.
		return isMSPLicense() || isSCPLicense();
	}

	/** Whether the installed licence enables the module. No licence is installed on this server, so none is. */
	public boolean isModuleEnabled(String module)
	{
		return false;
	}

	/** "technician" or "requester": the signed-in user's kind in the request's portal. */
	public String getUserType() throws Exception
	{
		Long userId = getUserId();
		// Lower-case result, unlike getUserType(Long), and judged only in the thread's portal.
		// With no signed-in user, the answer is requester.
		return userId != null && MDHUsers.getInstance().isPortalTechnician(userId) ? "technician" : "requester";
	}

	/** Technician where the user is a technician of any portal, else Requester. */
	public String getUserType(Long userId) throws Exception
	{
		return isTechnicianCheck(userId) ? "Technician" : "Requester";
	}

	public boolean isTechnicianCheck(Long userId) throws Exception
	{
		// A null id answers false without a lookup.
		return userId != null && MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId);
	}

	/** Intelligent notification: the user who acts is not notified of it (GlobalConfig NOTIFICATION/INTELLIGENT_NOTIFICATION, on where absent). */
	public boolean isIntelligentNotificationEnabled() throws Exception
	{
		// The default "true" applies only where the value is absent. Any stored value other than
		// "true", in any case, turns the feature off.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("INTELLIGENT_NOTIFICATION", "NOTIFICATION", "true"));
	}

	/** Notifications are mailed as HTML (GlobalConfig NOTIFICATION/HTML_NOTIFICATION, on where absent). */
	public boolean isHtmlEnabledForNotification() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_NOTIFICATION", "NOTIFICATION", "true"));
	}

	/** The scheme of the server's address (GlobalConfig ServerSettings.SERVER_URL). */
	public String getScheme() throws Exception
	{
		// Each address getter reads the setting afresh and parses it with URI.create, which throws
		// IllegalArgumentException for a malformed value.
		return URI.create(getServerURL()).getScheme();
	}

	/** The host and port of the server's address. */
	public String getSDWebUrl() throws Exception
	{
		return URI.create(getServerURL()).getRawAuthority();
	}

	/** The host name of the server's address. */
	public String getSDHostName() throws Exception
	{
		return URI.create(getServerURL()).getHost();
	}

	/** The server's address: GlobalConfig ServerSettings.SERVER_URL, http://localhost:8080 where unset. */
	public String getServerURL() throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "ServerSettings", "http://localhost:8080");
	}

	/** The sender of a mail queue's mails: SENDERNAME and REPLYADDRESS of QueueDefinition; null for an unknown queue. */
	public Vector<Hashtable<String, String>> getSenderDetails(Long queueId) throws Exception
	{
		// getRow gives null when no row matched; null is then returned rather than an empty
		// vector.
		Row queue = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL)).getRow("QueueDefinition");
		if (queue == null)
		{
			return null;
		}
		Hashtable<String, String> sender = new Hashtable<>();
		// Hashtable takes no null values, so both columns must hold a value; a null one throws
		// NullPointerException.
		sender.put("SENDERNAME", queue.getString("SENDERNAME"));
		sender.put("REPLYADDRESS", queue.getString("REPLYADDRESS"));
		Vector<Hashtable<String, String>> details = new Vector<>();
		details.add(sender);
		return details;
	}

	/** The user's contact rows (AaaContactInfo through AaaUserContactInfo), cached until they change. */
	public DataObject getUserFromLRUCache(Long userId) throws Exception
	{
		// Cached per user id in USER_CONTACT_INFO and tied to both tables, so a change to either
		// drops the entry. An empty result is cached too.
		DataObject user = (DataObject) CacheUtil.getFromLRUCache("USER_CONTACT_INFO", userId);
		if (user == null)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
			query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
			user = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToLRUCache("USER_CONTACT_INFO", userId, user, List.of("AaaUserContactInfo", "AaaContactInfo"));
		}
		return user;
	}

	/** The text of HTML, without its markup. */
	public String getHTMLStrippedValue(String html)
	{
		// wholeText keeps the source's whitespace and line breaks instead of collapsing them.
		return html == null ? null : Jsoup.parse(html).wholeText();
	}

	/** Adds an entry to the system log (ErrorLog), as ErrorLogUtil does. */
	public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int action) throws Exception
	{
		ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, probableCause, type, action);
	}

	/** The server home, without a separator at the end. */
	public String getServerHomeDir()
	{
		// File.getPath drops a trailing separator, so "/opt/sd/" becomes "/opt/sd".
		return new File(SDDataManager.getInstance().getRootDir()).getPath();
	}

	/** The number of the program's error of the name: ER_UNSUPPORTED_OPERATION, an operation this server cannot perform. */
	public int getAdventNetErrorCode(String errorName)
	{
		// Every other name gives -1. A null name throws NullPointerException, as Map.of rejects
		// null keys.
		return Map.of("ER_UNSUPPORTED_OPERATION", 1017).getOrDefault(errorName, -1);
	}

	/** The login module's AaaPamModule row, with its SDPamConf row where it is configured, kept under the key until either table changes. */
	public DataObject getLoginModuleDO(String cacheKey, String moduleName) throws Exception
	{
		// Cached under the caller's key, so one key must not serve two module names. The left join
		// keeps a module with no SDPamConf row, and both tables' columns are selected so the
		// joined rows come back.
		DataObject module = (DataObject) CacheUtil.getFromCache(cacheKey);
		if (module == null)
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPamModule"));
			query.addSelectColumn(Column.getColumn("AaaPamModule", "*"));
			query.addSelectColumn(Column.getColumn("SDPamConf", "*"));
			query.addJoin(new Join("AaaPamModule", "SDPamConf", new String[] {"PAMMODULE_ID"}, new String[] {"PAMMODULE_ID"}, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaPamModule", "NAME"), moduleName, QueryConstants.EQUAL));
			module = DataAccessUtil.getInstance().get(query);
			CacheUtil.addToCache(cacheKey, module, List.of("AaaPamModule", "SDPamConf"));
		}
		return module;
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil()
	{
		// A new instance on every call; it holds no state.
		return new SDAuthorizationUtil();
	}

	/** Whether the outgoing mail server in use has a row. */
	public boolean isOutgoingMailConfigured() throws Exception
	{
		MailUtilities mailUtilities = MailUtilities.getInstance();
		return MailUtilities.getMailServerRow(false, mailUtilities.getSelectedOutgoingServer(), null) != null;
	}

	/**
	 * The additional fields whose columns are in the table, by column: udf_name (the field's display
	 * name) and, for selectable fields, picklist_values (the names of its options).
	 */
	public Map<String, HashMap<String, Object>> getUserDefinedFieldsAsRevMap(String tableName) throws Exception
	{
		Map<String, HashMap<String, Object>> fields = new HashMap<>();
		// TABLENAME is matched without regard to case (last argument false). Each row is one
		// field, keyed by its COLUMNNAME.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL, false)).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			Row row = rows.next();
			HashMap<String, Object> field = new HashMap<>();
			field.put("udf_name", row.getString("ALIASNAME"));
			// Only selectable types read options, taken from UDFPickList by the field's
			// COLUMNALIASESID.
			if (CustomFieldType.getFieldType(row.getString("FIELD_TYPE")).isSelectable())
			{
				Vector<Object> options = new Vector<>();
				DataAccessUtil.getInstance().get("UDFPickList", new Criteria(Column.getColumn("UDFPickList", "FIELD_ID"), row.get("COLUMNALIASESID"), QueryConstants.EQUAL)).get("UDFPickList", "VALUE").forEachRemaining(options::add);
				field.put("picklist_values", options);
			}
			// A second row with the same COLUMNNAME replaces the first.
			fields.put(row.getString("COLUMNNAME"), field);
		}
		return fields;
	}
}
