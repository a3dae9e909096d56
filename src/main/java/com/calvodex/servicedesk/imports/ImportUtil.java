/*
 * Gathers import helpers that share one settings source. getModuleConfig reads import-modules.json
 * from the conf directory on first use and keeps the parsed object in a static field, and
 * isSubEntity reads through it, so edits to the file take effect only after the JVM restarts. The
 * other helpers do not use the settings: one picks a cell by header name, one writes an
 * ImportReference row, and one lists licences.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Helpers of imports: the settings of each import module (server/conf/import-modules.json: its
 * agent, the roles that may import, the entities it imports under a parent), the cells of a row by
 * column name, the reference rows that tie imported records to the import, and the licences a
 * module needs.
 */
public class ImportUtil
{
	private static final Logger LOGGER = Logger.getLogger(ImportUtil.class.getName());
	private static final ImportUtil IMPORT_UTIL = new ImportUtil();
	/**
	 * volatile makes an object set by one thread visible to the others.
	 */
	private static volatile JSONObject config;

	public static ImportUtil getInstance()
	{
		return IMPORT_UTIL;
	}

	/** The settings of the import module, or null for a module that cannot be imported. */
	public JSONObject getModuleConfig(String module) throws Exception
	{
		if (config == null)
		{
			// Nothing is cached when reading fails, so a missing or malformed file throws on every
			// call until it loads.
			config = new JSONObject(new String(Files.readAllBytes(new File(SDDataManager.getInstance().getConfDir(), "import-modules.json").toPath()), StandardCharsets.UTF_8));
		}
		// optJSONObject gives null both for an unknown module and for a module whose value is not
		// an object.
		return config.optJSONObject(module);
	}

	/** The row's cell of the column of this name; null where the file has no such column or the cell is empty. */
	public String getCellValueFromRow(Vector headers, String columnName, Vector rowData)
	{
		// indexOf uses equals, so names must match exactly, case and spaces included, and with
		// duplicate headers the first one wins. For example, headers [Name, Email], the column
		// "Email" and the row [x] give index 1, past the row's end, so the result is null.
		int index = columnName == null ? -1 : headers.indexOf(columnName);
		Object value = index < 0 || index >= rowData.size() ? null : rowData.get(index);
		// An empty cell is treated like a missing one, so it never sets a field to empty text.
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}

	/** Whether the module imports the entity as records under a parent record (is_subentity lists them). */
	public Boolean isSubEntity(String module, String entityName) throws Exception
	{
		JSONObject moduleConfig = getModuleConfig(module);
		// A module without an is_subentity list counts as having no sub-entities.
		return moduleConfig != null && moduleConfig.optJSONArray(ImportConstants.IS_SUBENTITY) != null && moduleConfig.getJSONArray(ImportConstants.IS_SUBENTITY).toList().contains(entityName);
	}

	/** Notes the record that the import made (ImportReference), under the id its row gave it; a failure is logged, the record stays. */
	public void addReferenceToDB(Long entityId, Long referenceId, String entityName, Long impHistoryId)
	{
		try
		{
			Row row = new Row("ImportReference");
			row.set("IMPORTHISTORYID", impHistoryId);
			row.set("ENTITYNAME", entityName);
			row.set("ENTITYID", entityId);
			row.set("REFERENCEID", referenceId);
			DataObject rows = ResourcesUtil.getInstance().constructDataObject();
			rows.addRow(row);
			// One row is added per imported record, and impHistoryId groups the rows of one
			// import.
			ResourcesUtil.getInstance().add(rows);
		}
		catch (Exception e)
		{
			// The exception is logged and not rethrown, so the import continues.
			LOGGER.log(Level.SEVERE, "The import reference of " + entityName + " " + entityId + " could not be added", e);
		}
	}

	/**
	 * The licences that must be enabled for an import of the module's records: the module's own.
	 * No licence is installed on this server, so ServiceDeskUtil.isModuleEnabled refuses each.
	 */
	public static String[] getLicensesToCheck(String module)
	{
		// A new one-element array is returned on each call, holding the module name unchanged.
		return new String[] {module};
	}
}
