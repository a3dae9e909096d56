/*
 * Takes the input's schedule_id, sets that Scheduler row's STATUS from the input's operation and
 * saves it through ResourcesUtil. It then answers with the scheduler as getBean reads it after the
 * save. Every other convenience name or operation value is refused.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Schedulers (Scheduler): records as any entity's, and the convenience operation
 * schedule_action_put, which resumes (status enabled) or suspends (status suspended) the scheduler
 * of the input's schedule_id as its operation says, and answers with the scheduler.
 */
public class SchedulerHandler extends DefaultEntityHandler
{
	@Override
	protected void handleConvenienceOperation(APIRequest request) throws Exception
	{
		JSONObject input = request.inputData.getInputJSON();
		String operation = input.optString("operation");
		// && binds tighter than ||, so the call is refused when the name differs, or when the
		// operation is neither resume nor suspend.
		if (!"schedule_action_put".equals(request.convenienceOperationName) || !"resume".equals(operation) && !"suspend".equals(operation))
		{
			throw new SDPAPIException(4007);
		}
		// optLong gives 0 for a missing schedule_id. A lookup that finds no row is refused with
		// 4007 below.
		Long scheduleId = input.optLong("schedule_id");
		DataObject schedulers = DataAccessUtil.getInstance().get("Scheduler", new Criteria(Column.getColumn("Scheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Row scheduler = schedulers.getRow("Scheduler");
		if (scheduler == null)
		{
			throw new SDPAPIException(4007);
		}
		scheduler.set("STATUS", "resume".equals(operation) ? "enabled" : "suspended");
		// updateRow marks the changed row in the data object, so the following update call writes
		// it.
		schedulers.updateRow(scheduler);
		ResourcesUtil.getInstance().update(schedulers);
		request.er.setData(getBean(request, scheduleId));
	}
}
