package com.calvodex.jobscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.plugin.MobilePushNotification;
import com.calvodex.test.TestServer;

/** Jobs queued on the running program's job scheduler, with test executors for three of its modules. */
class JobSchedulerTest
{
	/** What each job saw when it first ran, by its name: its status and its input; or which hooks ran. */
	static final Map<String, String> SEEN = new ConcurrentHashMap<>();

	@BeforeAll
	static void modules() throws Exception
	{
		TestServer.start();
		DataObject modules = ResourcesUtil.getInstance().constructDataObject();
		for (Object[] module : new Object[][] {{901L, "WORKFLOW_JOB", RecordingExecutor.class}, {902L, "TIMER_ACTION_JOB", FailingExecutor.class}, {903L, "SOLUTION_NOTIFICATION_JOB", SlowExecutor.class}})
		{
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("JobDetails", "MODULEID"), module[0], QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("JobModule", "MODULEID"), module[0], QueryConstants.EQUAL));
			Row row = new Row("JobModule");
			row.set("MODULEID", module[0]);
			row.set("MODULENAME", module[1]);
			row.set("EXECUTORCLASS", ((Class<?>) module[2]).getName());
			modules.addRow(row);
		}
		ResourcesUtil.getInstance().add(modules);
	}

	@Test
	void oneTimeJobsRunOnThePoolAndWaitingJobsAreRefilled() throws Exception
	{
		MDHThreadLocal.setHelpdeskId(1L);
		JobQueue.addOneTimeJobToDB(input("waiting"), JobExecutorEnum.WORKFLOW_JOB, JobSchedulerStatusEnum.TO_QUEUE);
		assertFalse(JobQueue.addOneTimeJobToQueue(input("second"), null, JobExecutorEnum.WORKFLOW_JOB));
		assertEquals(JobSchedulerStatusEnum.TO_QUEUE.statusId, DBUtilities.getInstance().getResultObject("JobDetails", new Criteria(Column.getColumn("JobDetails", "INPUTJSON"), "*second*", QueryConstants.LIKE), "STATUSID"));

		JobQueue.checkAndFillQueueFromDB();
		awaitTrue(() -> SEEN.containsKey("waiting") && SEEN.containsKey("second"));
		MDHThreadLocal.setHelpdeskId(1L);
		assertTrue(JobQueue.addOneTimeJobToQueue(input("third"), null, JobExecutorEnum.WORKFLOW_JOB));
		awaitTrue(() -> SEEN.containsKey("third"));
		// A refill marks a job IN_QUEUE only after offering it, so a refilled job may already run by then: only the job queued directly is read.
		assertTrue(SEEN.get("third").startsWith("IN_PROGRESS "), SEEN.get("third"));
		assertEquals(1, new JSONObject(SEEN.get("third").substring(12)).getLong("CURRENT_HELPDESKID"));
		awaitTrue(() -> !jobRowsLeft(901L));
	}

	@Test
	void failedAndTimedOutJobsRunTheirHooksAndAreDeleted() throws Exception
	{
		JobQueue.checkAndFillQueueFromDB();
		JobQueue.addOneTimeJobToQueue(input("failing"), null, JobExecutorEnum.TIMER_ACTION_JOB);
		JobQueue.addOneTimeJobToQueue(input("slow"), null, JobExecutorEnum.SOLUTION_NOTIFICATION_JOB);
		JobQueue.checkAndFillQueueFromDB();
		awaitTrue(() -> "failure: failed on purpose".equals(SEEN.get("failing")) && "timeout, then failure".equals(SEEN.get("slow")));
		awaitTrue(() -> !jobRowsLeft(902L) && !jobRowsLeft(903L));
	}

	@Test
	void aCommittedNotificationIsPushedThroughAJob() throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), 1L, QueryConstants.EQUAL));
		addNotification(9101L, "req-assign");
		JSONObject pushed = awaitPushed("9101");
		assertEquals("Request 42 is assigned to you.", pushed.getString("description"));
		assertEquals("sdp.notification.req-assign", pushed.getString("messagekey"));
		assertEquals(1, pushed.getJSONObject("userdetails").getLong("userid"));
		assertFalse(pushed.getJSONObject("userdetails").getBoolean("isuserloggedin"));

		// user-merge has no NotificationAttributes row, so no message key: the kind is its own key.
		addNotification(9102L, "user-merge");
		assertEquals("user-merge", awaitPushed("9102").getString("messagekey"));
	}

	private static void addNotification(Long id, String notifyType) throws Exception
	{
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), id, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), id, QueryConstants.EQUAL));
		DataObject notification = ResourcesUtil.getInstance().constructDataObject();
		Row notify = new Row("DynamicNotifications");
		notify.set("DYNAMICNOTIFICATIONID", id);
		notify.set("MODULE", "Request");
		notify.set("MODULEID", 42L);
		notify.set("NOTIFY_TYPE", notifyType);
		notification.addRow(notify);
		Row user = new Row("UserNotifications");
		user.set("DYNAMICNOTIFICATIONID", id);
		user.set("USERID", 1L);
		notification.addRow(user);
		ResourcesUtil.getInstance().add(notification);
		JobQueue.checkAndFillQueueFromDB();
	}

	private static JSONObject awaitPushed(String notificationId) throws Exception
	{
		awaitTrue(() -> MobilePushNotification.PUSHED.stream().anyMatch(p -> p != null && notificationId.equals(p.optString("notificationid"))));
		return MobilePushNotification.PUSHED.stream().filter(p -> p != null && notificationId.equals(p.optString("notificationid"))).findFirst().get();
	}

	private static JobInput input(String name)
	{
		return new JobInput(new JSONObject().put("name", name));
	}

	private static boolean jobRowsLeft(Long moduleId) throws Exception
	{
		return ResourcesUtil.getInstance().get("JobDetails", new Criteria(Column.getColumn("JobDetails", "MODULEID"), moduleId, QueryConstants.EQUAL)).containsTable("JobDetails");
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	private static void awaitTrue(Condition condition) throws Exception
	{
		for (int i = 0; i < 300 && !condition.holds(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.holds(), SEEN.toString());
	}

	public static class RecordingExecutor extends JobExecutorImpl
	{
		public RecordingExecutor(JobInfoObject jobInfoObject)
		{
			super(jobInfoObject);
		}

		@Override
		public void loadJobInputObjectStore()
		{
		}

		@Override
		public void execute() throws Exception
		{
			Object status = DBUtilities.getInstance().getResultObject("JobStatus", new Criteria(Column.getColumn("JobStatus", "STATUSID"),
					DBUtilities.getInstance().getResultObject("JobDetails", new Criteria(Column.getColumn("JobDetails", "JOBID"), jobInfoObject.getJobId(), QueryConstants.EQUAL), "STATUSID"), QueryConstants.EQUAL), "STATUSNAME");
			SEEN.putIfAbsent(jobInfoObject.getJobInput().toJSONObject().getString("name"), status + " " + jobInfoObject.getJobInput());
		}
	}

	public static class FailingExecutor extends RecordingExecutor
	{
		public FailingExecutor(JobInfoObject jobInfoObject)
		{
			super(jobInfoObject);
		}

		@Override
		public void execute() throws Exception
		{
			throw new IllegalStateException("failed on purpose");
		}

		@Override
		public void onJobExecutionFailure(Exception e) throws Exception
		{
			super.onJobExecutionFailure(e);
			SEEN.merge(jobInfoObject.getJobInput().toJSONObject().getString("name"), "failure: " + (e.getCause() == null ? e : e.getCause().getMessage()), (a, b) -> a + ", then failure");
		}
	}

	public static class SlowExecutor extends FailingExecutor
	{
		public SlowExecutor(JobInfoObject jobInfoObject)
		{
			super(jobInfoObject);
			setTimeOutInMilliSeconds(5);
		}

		@Override
		public void execute() throws Exception
		{
			Thread.sleep(60000);
		}

		@Override
		public void onJobExecutionTimeOut(TimeoutException toe) throws Exception
		{
			super.onJobExecutionTimeOut(toe);
			SEEN.put(jobInfoObject.getJobInput().toJSONObject().getString("name"), "timeout");
		}
	}
}
