/*
 * Writes AdminAuditHistory rows that describe a change to an administrative setting. Callers build
 * the entry's descriptive fields with getParamMapForAdminAudit and pass that map to one of the two
 * populate methods. Each method computes a JSON of old and new values, one from two DataObjects
 * and the other from a list of field diffs. Both end in addEntry, which adds the time and owner
 * and stores the row.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The history of changes to administrative settings (AdminAuditHistory): who changed what, when.
 */
public class AdminAuditHistoryUtil
{
	private static final AdminAuditHistoryUtil ADMIN_AUDIT_HISTORY_UTIL = new AdminAuditHistoryUtil();

	public static AdminAuditHistoryUtil getInstance()
	{
		return ADMIN_AUDIT_HISTORY_UTIL;
	}

	/** What an entry records: the operation, the entity (name, id) and its display value (may be null). */
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String entityName, Long entityId, String displayValue)
	{
		HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("operation", operation);
		paramMap.put("entityName", entityName);
		paramMap.put("entityId", entityId);
		paramMap.put("displayValue", displayValue);
		return paramMap;
	}

	/**
	 * Adds an entry by the current user (else the system user) with the columns whose values
	 * differ between the first rows of each table of the old and the new data, as
	 * {"TABLE.COLUMN": {"old": .., "new": ..}}.
	 */
	public void populateAdminAuditHistory(DataObject newData, DataObject oldData, HashMap<String, Object> paramMap) throws Exception
	{
		JSONObject changes = new JSONObject();
		// The tables of both sides are compared, those of the old data in order first, so a table
		// that exists only in the new data still shows its values as new.
		Set<String> tables = new LinkedHashSet<>(oldData.getTableNames());
		tables.addAll(newData.getTableNames());
		for (String table : tables)
		{
			// A table missing on one side gives an empty map, so every column of the other side
			// counts as changed.
			Map<String, Object> oldValues = values(oldData.getRow(table));
			Map<String, Object> newValues = values(newData.getRow(table));
			Set<String> columns = new LinkedHashSet<>(oldValues.keySet());
			columns.addAll(newValues.keySet());
			for (String column : columns)
			{
				// Objects.equals treats two nulls as equal, so a column that is null on both sides
				// is not recorded.
				if (!Objects.equals(oldValues.get(column), newValues.get(column)))
				{
					// putOpt leaves out a null side, so a column added with the value 7 is
					// recorded as {"new": 7}.
					changes.put(table + "." + column, new JSONObject().putOpt("old", oldValues.get(column)).putOpt("new", newValues.get(column)));
				}
			}
		}
		addEntry(changes, null, paramMap);
	}

	/** Adds an entry of the fields' changes, {"field": {"old": .., "new": ..}}, by the owner given, else as above. */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Long ownerId, HashMap<String, Object> paramMap) throws Exception
	{
		JSONObject changes = new JSONObject();
		for (FieldDiff diff : fieldDiffs)
		{
			// A later diff with the same field name replaces an earlier one.
			changes.put(diff.fieldName, new JSONObject().putOpt("old", diff.oldValue).putOpt("new", diff.newValue));
		}
		addEntry(changes, ownerId, paramMap);
	}

	private static void addEntry(JSONObject changes, Long ownerId, HashMap<String, Object> paramMap) throws Exception
	{
		// An owner that is given wins; otherwise the signed-in user is used, and with neither, the
		// system user is recorded.
		Long userId = ownerId != null ? ownerId : ServiceDeskUtil.getInstance().getUserId();
		Row entry = new Row("AdminAuditHistory");
		// The time is stored in epoch milliseconds.
		entry.set("OPERATIONTIME", System.currentTimeMillis());
		entry.set("OPERATIONOWNERID", userId == null ? ServiceDeskUtil.getInstance().getSystemUser() : userId);
		entry.set("OPERATION", paramMap.get("operation"));
		entry.set("ENTITYNAME", paramMap.get("entityName"));
		entry.set("ENTITYID", paramMap.get("entityId"));
		entry.set("DISPLAYVALUE", paramMap.get("displayValue"));
		entry.set("CHANGES", changes.toString());
		DataObject history = ResourcesUtil.getInstance().constructDataObject();
		history.addRow(entry);
		ResourcesUtil.getInstance().add(history);
	}

	private static Map<String, Object> values(Row row)
	{
		// A table with no row gives an empty map rather than null, so the callers can merge keys
		// without checking.
		return row == null ? new HashMap<>() : row.getValues();
	}
}
