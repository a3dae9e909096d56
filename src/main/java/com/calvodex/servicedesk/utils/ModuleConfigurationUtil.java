/*
 * Reads one named setting of a module from ModuleConfiguration, matching both the module id and
 * the setting name, and derives the report flag from that setting. Read errors are logged and
 * treated as no setting.
 */
package com.calvodex.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Settings of a module by name (ModuleConfiguration).
 */
public class ModuleConfigurationUtil
{
	private static final Logger LOGGER = Logger.getLogger(ModuleConfigurationUtil.class.getName());

	/** The module's setting, or null where it has none or it cannot be read. */
	public static String getModuleConfiguration(Long entityId, String configName)
	{
		Criteria criteria = new Criteria(Column.getColumn("ModuleConfiguration", "ENTITY_ID"), entityId, QueryConstants.EQUAL)
				.and(Column.getColumn("ModuleConfiguration", "NAME"), configName, QueryConstants.EQUAL);
		try
		{
			Row row = DataAccessUtil.getInstance().get("ModuleConfiguration", criteria).getRow("ModuleConfiguration");
			return row == null ? null : row.getString("VALUE");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "ModuleConfiguration could not be read", e);
			return null;
		}
	}

	/** Whether the module's report_supported setting is true. */
	public static boolean isReportSupported(Long entityId)
	{
		// parseBoolean is true only for "true" in any letter case, so null, "yes" and "1" all give
		// false.
		return Boolean.parseBoolean(getModuleConfiguration(entityId, "report_supported"));
	}
}
