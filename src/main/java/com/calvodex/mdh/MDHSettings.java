/*
 * Answers portal questions for the rest of the program from one shared instance. Portal facts come
 * from the cached HelpDeskDetails rows, while the current portal always comes from MDHThreadLocal,
 * so most methods need MDHRequestFilter or loadHelpdeskDetails to have set it on the thread first.
 * Membership checks query PortalUsers directly, without caching. The set of per-portal tables is
 * read once from the database catalog and kept in a volatile field. Id ranges split the key space
 * into fixed blocks of one trillion ids per portal.
 */
package com.calvodex.mdh;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

/**
 * The portals (helpdesks) of the server, from HelpDeskDetails, and who may use them (PortalUsers).
 * More than one portal makes a multi-portal (MDH) setup.
 */
public class MDHSettings
{
	private static final Logger LOGGER = Logger.getLogger(MDHSettings.class.getName());
	private static final MDHSettings MDH_SETTINGS = new MDHSettings();
	/** How many ids each portal has for the keys of its rows: portal n the ids from (n - 1) times this up to n times this, less one. */
	private static final long PORTAL_ID_RANGE = 1_000_000_000_000L;
	/**
	 * Lower-case names of tables with a HELPDESKID column; null until the first load, then
	 * replaced as a whole and never changed in place.
	 */
	private volatile Set<String> mdhTables;

	public static MDHSettings getInstance()
	{
		return MDH_SETTINGS;
	}

	/** The rows of HelpDeskDetails, cached until the table changes; null where they cannot be read. */
	public DataObject getHelpDeskDetailsDOCache()
	{
		DataObject helpdesks = (DataObject) CacheUtil.getFromCache("HELPDESK_DETAILS");
		if (helpdesks == null)
		{
			try
			{
				helpdesks = DataAccessUtil.getInstance().get("HelpDeskDetails", null);
				CacheUtil.addToCache("HELPDESK_DETAILS", helpdesks, List.of("HelpDeskDetails"));
			}
			catch (Exception e)
			{
				// Nothing was cached, so the next call reads the table again; callers must handle
				// the null returned.
				LOGGER.log(Level.SEVERE, "HelpDeskDetails could not be read", e);
			}
		}
		return helpdesks;
	}

	public boolean isMDHSetup()
	{
		DataObject helpdesks = getHelpDeskDetailsDOCache();
		// Two or more portal rows make a multi-portal setup; an unreadable table counts as
		// single-portal.
		return helpdesks != null && helpdesks.size("HelpDeskDetails") > 1;
	}

	public Long getDefaultHelpdeskId()
	{
		DataObject helpdesks = getHelpDeskDetailsDOCache();
		// Finds the row flagged ISDEFAULT; null when there is none or the table could not be read.
		Row row = helpdesks == null ? null : helpdesks.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL));
		return row == null ? null : (Long) row.get("HELPDESKID");
	}

	/**
	 * Whether the signed-in user belongs to the request's portal. With no user signed in there is
	 * nothing to refuse; where the check cannot be made, the user is refused.
	 */
	public boolean isUserAuthorizedForPortal()
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (userId == null)
		{
			return true;
		}
		// The user and the thread's current portal must both match one PortalUsers row.
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
		try
		{
			return DataAccessUtil.getInstance().get("PortalUsers", criteria).containsTable("PortalUsers");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "PortalUsers could not be read", e);
			return false;
		}
	}

	public String getHelpdeskName(Long helpdeskId)
	{
		DataObject helpdesks = getHelpDeskDetailsDOCache();
		Row row = helpdesks == null ? null : helpdesks.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		// Null for an unknown id or when the portal rows cannot be read.
		return row == null ? null : row.getString("NAME");
	}

	/** The name of the request's portal. */
	public String getPortalShortNameForHelpdesk()
	{
		return getHelpdeskName(MDHThreadLocal.getHelpdesk());
	}

	public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception
	{
		// Unlike the other membership checks, this one ignores the thread's portal: a technician
		// row in any portal counts. Database errors propagate to the caller.
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "ISTECHNICIAN"), Boolean.TRUE, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("PortalUsers", criteria).containsTable("PortalUsers");
	}

	/** The names of the portals by id. */
	public Map<Long, String> getAllHelpdeskNames()
	{
		// LinkedHashMap keeps the rows' order; an unreadable table gives an empty map rather than
		// null.
		Map<Long, String> names = new LinkedHashMap<>();
		DataObject helpdesks = getHelpDeskDetailsDOCache();
		Iterator<Row> rows = helpdesks == null ? java.util.Collections.emptyIterator() : helpdesks.getRows("HelpDeskDetails");
		while (rows.hasNext())
		{
			Row row = rows.next();
			names.put(row.getLong("HELPDESKID"), row.getString("NAME"));
		}
		return names;
	}

	/**
	 * Whether the portal may no longer work: retired, or without a valid licence. No licence is
	 * installed on this server, so every portal is refused.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId)
	{
		return true;
	}

	/** The table of the request's portal: in a multi-portal setup the name with "_<portal id>". */
	public String getDynamicTableName(String tableName)
	{
		// Example: WorkOrder with portal 3 gives WorkOrder_3 when two or more portals exist, else
		// WorkOrder unchanged. The thread's portal must be set first.
		return isMDHSetup() ? tableName + "_" + MDHThreadLocal.getHelpdesk() : tableName;
	}

	/** In a multi-portal setup, limits the query to the rows of the request's portal where its table holds HELPDESKID. */
	public void updateHelpdeskCriteria(SelectQuery query)
	{
		// Only the query's first table is checked and filtered; joined tables get no portal
		// condition.
		String table = query.getTableList().get(0).getTableName();
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
		if (isMDHSetup() && definition != null && definition.getColumnDefinitionByName("HELPDESKID") != null)
		{
			Criteria portal = new Criteria(Column.getColumn(table, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			// The portal condition is ANDed onto existing criteria, or becomes the criteria when
			// there is none.
			query.setCriteria(query.getCriteria() == null ? portal : query.getCriteria().and(portal));
		}
	}

	/** The list view of the request's portal: in a multi-portal setup the name with "_<portal id>". */
	public String getPortalViewName(String viewName)
	{
		return getDynamicTableName(viewName);
	}

	/** Runs the update on the rows of every portal. */
	public int updateAllHelpdeskData(UpdateQuery query) throws Exception
	{
		// The query runs as given; no portal condition is added here or in getAllHelpdeskData.
		return ResourcesUtil.getInstance().update(query);
	}

	/** The portal of the request (WorkOrder.HELPDESKID), or null. */
	public Long getHelpdeskId(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "HELPDESKID");
	}

	/** The portals by id, with their names. */
	public Map<Long, String> getHelpdeskDetails()
	{
		return getAllHelpdeskNames();
	}

	/** Makes the portal the one the user works in, where the user belongs to it; whether it did. */
	public boolean updateUserDefaultHelpdesk(HttpServletRequest request, Long userId, Long helpdeskId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		// A null portal is refused before any query; otherwise the user must have a PortalUsers
		// row for that portal.
		if (helpdeskId == null || !DataAccessUtil.getInstance().get("PortalUsers", criteria).containsTable("PortalUsers"))
		{
			return false;
		}
		// Only the thread's portal changes, for the rest of this request; nothing is written to
		// the database here.
		MDHThreadLocal.setHelpdeskId(helpdeskId);
		return true;
	}

	/** Reads the rows of every portal. */
	public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException
	{
		return DataAccessUtil.getInstance().get(query);
	}

	/** Adds the rows for every portal; the persistence service of the portals may be a remote one. */
	public DataObject addAllHelpdeskData(DataObject dataObject) throws DataAccessException, RemoteException
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	/** Whether data is being migrated; this server migrates none. */
	public boolean isMigrationOperationInvoked()
	{
		return false;
	}

	public boolean isHelpDeskCreationInProcess()
	{
		// Always false, since getNewHelpDeskId returns null.
		return getNewHelpDeskId() != null;
	}

	/** The portal being created; portals are not created while this server runs. */
	public Long getNewHelpDeskId()
	{
		return null;
	}

	/** Reads from the catalog which tables hold rows of one portal each: those with a HELPDESKID column, HelpDeskDetails (the portals themselves) aside. */
	public synchronized void loadReferredMDHTables() throws Exception
	{
		// Builds a fresh set and assigns it at the end, so readers of the volatile field see
		// either the old set or the complete new one.
		Set<String> tables = new java.util.HashSet<>();
		// Uses PostgreSQL's current_schema() and matches lower-case catalog names; isMDHTable
		// lower-cases its argument to compare against them.
		SDQueryExecutor.execQuery("SELECT table_name FROM information_schema.columns WHERE table_schema = current_schema() AND column_name = 'helpdeskid' AND table_name <> 'helpdeskdetails'", ds -> {
			while (ds.next())
			{
				tables.add((String) ds.getValue("table_name"));
			}
			return null;
		});
		mdhTables = tables;
	}

	public boolean isMDHTable(String tableName)
	{
		// Loads lazily on first use; after a failed load the field stays null, so the next call
		// tries again. Two threads may both load, but the method is synchronized, so the loads run
		// one after the other and the last set stays.
		if (mdhTables == null)
		{
			try
			{
				loadReferredMDHTables();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "The portal tables could not be read", e);
				return false;
			}
		}
		// Example: WorkOrder is looked up as workorder.
		return mdhTables.contains(tableName.toLowerCase());
	}

	/** Whether the table's rows name their portal themselves (HELPDESKID); here every portal table does. */
	public boolean isDirectMDHTable(String tableName)
	{
		return isMDHTable(tableName);
	}

	/** Tables whose rows all portals share and that only their ids tell apart; here there are none. */
	public List<String> getCommonMDHTables()
	{
		return List.of();
	}

	/** The ids of the request's portal: the column between the first and the last id of its range. */
	public Criteria getRangeCriteria(String tableName, String columnName)
	{
		// Needs a portal on the thread, since unboxing a null portal throws NullPointerException.
		// Example: portal 2 gives ids 1,000,000,000,000 through 1,999,999,999,999, and portal 1
		// starts at 0.
		long start = (MDHThreadLocal.getHelpdesk() - 1) * PORTAL_ID_RANGE;
		return new Criteria(Column.getColumn(tableName, columnName), start, QueryConstants.GREATER_EQUAL)
				.and(new Criteria(Column.getColumn(tableName, columnName), start + PORTAL_ID_RANGE - 1, QueryConstants.LESS_EQUAL));
	}

	/** Whether the id lies in the range of the request's portal. */
	public boolean isInAllowedRange(Long id)
	{
		long start = (MDHThreadLocal.getHelpdesk() - 1) * PORTAL_ID_RANGE;
		// The exclusive upper bound matches the inclusive start + range - 1 of getRangeCriteria; a
		// null id or portal throws on unboxing.
		return id >= start && id < start + PORTAL_ID_RANGE;
	}
}
