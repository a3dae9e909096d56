package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.ServiceDeskStartupListener;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.test.TestLog;
import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * No licence is installed, so MailSender refuses every mail at its licence check (410) and logs the
 * refused mail: the test reads which notifications the task sent there.
 */
class IntegrationKeyExpiredNotificationTaskTest
{
	@Test
	void keysAboutToExpireAndExpiredAreNotified() throws Exception
	{
		new ServiceDeskStartupListener().contextInitialized(null);
		Criteria testKeys = new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), new Long[] {9301L, 9302L, 9303L}, QueryConstants.IN);
		ResourcesUtil.getInstance().delete(testKeys);
		long day = 24L * 3600 * 1000;
		DataObject keys = ResourcesUtil.getInstance().constructDataObject();
		keys.addRow(key(9301L, "T9301 Soon", System.currentTimeMillis() + 5 * day + 3600000));
		keys.addRow(key(9302L, "T9302 Expired", System.currentTimeMillis() - 3600000));
		keys.addRow(key(9303L, "T9303 Later", System.currentTimeMillis() + 9 * day));
		ResourcesUtil.getInstance().add(keys);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_EXPIRED_NOTIFICATION_ENABLED", "INTEGRATION_KEY", "true");
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BEFORE_NOTIFY_DAYS", "INTEGRATION_KEY", "5");
		List<LogRecord> refused;
		try
		{
			refused = TestLog.during(MailUtilities.class, () -> new IntegrationKeyExpiredNotificationTask().executeTask(new TaskContext(2L, 2L)));
		}
		finally
		{
			ResourcesUtil.getInstance().delete(testKeys);
		}
		assertEquals(List.of("Mail to administrator@localhost (The API key T9301 Soon expires soon) failed with 410",
				"Mail to administrator@localhost (The API key T9302 Expired has expired) failed with 410"),
				refused.stream().map(LogRecord::getMessage).filter(m -> m.contains("T93") && m.contains(" 410:")).map(m -> m.substring(0, m.indexOf(':'))).sorted().toList());
	}

	private static Row key(Long id, String name, long validity) throws Exception
	{
		Row row = new Row("IntegrationKeyDefinition");
		row.set("ID", id);
		row.set("NAME", name);
		row.set("INTEGRATIONKEY", CryptoUtil.encrypt("KEY-" + id));
		row.set("VALIDITY", validity);
		row.set("TECHNICIANID", 1L);
		row.set("HELPDESKID", 1L);
		return row;
	}
}
