package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * List views (list_view_filter): a view added is its caller's (created_by), a change is stamped
 * with who made it and when (updated_by, updated_on), and PUT .../{id}/enable or .../{id}/disable
 * switches a view on or off; the validator keeps a system view's switch per portal.
 */
public class ListViewFilterHandler extends DefaultEntityHandler
{
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		JSONObject input = request.inputData.getInputJSON();
		if (request.operation == EntityOperation.ADD)
		{
			input.put("created_by", String.valueOf(request.userId));
		}
		else if (request.operation == EntityOperation.UPDATE)
		{
			input.put("updated_by", String.valueOf(request.userId)).put("updated_on", new JSONObject().put("value", System.currentTimeMillis()));
		}
		super.handleAPICall(request);
	}

	@Override
	protected void handleConvenienceOperation(APIRequest request) throws Exception
	{
		String operation = request.convenienceOperationName;
		if (request.operation != EntityOperation.UPDATE || request.entityId == null || !("enable".equals(operation) || "disable".equals(operation)))
		{
			throw new SDPAPIException(4007);
		}
		request.inputData.getInputJSON().put("inactive", "disable".equals(operation));
		update(request);
	}
}
