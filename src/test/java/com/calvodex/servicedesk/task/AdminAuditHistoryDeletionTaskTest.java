package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;

class AdminAuditHistoryDeletionTaskTest
{
	private static final Criteria TEST_ROWS = new Criteria(Column.getColumn("AdminAuditHistory", "ID"), new Long[] {9201L, 9202L, 9203L}, QueryConstants.IN);

	@Test
	void historyOlderThanTheLimitGoesButTheSystemUsersStays() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		ResourcesUtil.getInstance().delete(TEST_ROWS);
		long threeYears = 3L * 366 * 24 * 3600 * 1000;
		DataObject history = ResourcesUtil.getInstance().constructDataObject();
		history.addRow(row(9201L, System.currentTimeMillis() - threeYears, 1L));
		history.addRow(row(9202L, System.currentTimeMillis() - threeYears, ServiceDeskUtil.getInstance().getSystemUser()));
		history.addRow(row(9203L, System.currentTimeMillis(), 1L));
		ResourcesUtil.getInstance().add(history);
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		config.addOrUpdateGlobalConfig("BANNER_ENABLED", "ADMIN_HISTORY", "true");
		config.addOrUpdateGlobalConfig("HISTORY_LIMIT", "ADMIN_HISTORY", "2");
		config.addOrUpdateGlobalConfig("BANNER_PREVIEW", "ADMIN_HISTORY", "false");

		new AdminAuditHistoryDeletionTask().executeTask(new TaskContext(1L, 1L));

		assertEquals(List.of(9202L, 9203L), ids(ResourcesUtil.getInstance().get("AdminAuditHistory", TEST_ROWS)));
		assertEquals("true", config.getGlobalConfigValue("BANNER_PREVIEW", "ADMIN_HISTORY"));
	}

	private static Row row(Long id, long time, Long owner)
	{
		Row row = new Row("AdminAuditHistory");
		row.set("ID", id);
		row.set("OPERATIONTIME", time);
		row.set("OPERATIONOWNERID", owner);
		return row;
	}

	private static List<Object> ids(DataObject rows)
	{
		List<Object> ids = new java.util.ArrayList<>();
		rows.get("AdminAuditHistory", "ID").forEachRemaining(ids::add);
		ids.sort(null);
		return ids;
	}
}
