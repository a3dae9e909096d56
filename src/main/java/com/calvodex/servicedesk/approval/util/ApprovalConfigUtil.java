/*
 * Reads one ApprovalConfig setting. A query on the CATEGORY and PARAMETER columns is narrowed by
 * MDHSettings and returns the PARAMVALUE of the matching row. One shared instance serves all
 * callers and holds no state.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

/**
 * The approval settings of the request's portal (ApprovalConfig), by category and parameter.
 */
public class ApprovalConfigUtil
{
	private static final ApprovalConfigUtil APPROVAL_CONFIG_UTIL = new ApprovalConfigUtil();

	public static ApprovalConfigUtil getInstance()
	{
		return APPROVAL_CONFIG_UTIL;
	}

	/** The value of the parameter in the category, or null where none is set. */
	public String getApprovalConfigValue(String parameter, String category) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalConfig"));
		query.addSelectColumn(Column.getColumn("ApprovalConfig", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ApprovalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)));
		// Applied before the read, so the helpdesk criteria are part of the query that selects the
		// setting.
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		// getRow gives only the first ApprovalConfig row of the result, so where several rows
		// match, one value is returned; where none match, the answer is null.
		Row row = DataAccessUtil.getInstance().get(query).getRow("ApprovalConfig");
		return row == null ? null : row.getString("PARAMVALUE");
	}
}
