/*
 * Adds the execute operation to custom functions: it reads the function within the call's parent
 * and hands its script and the call's input to the script runner.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Custom functions (CustomFunction): records as any entity's, and the convenience operation
 * execute, which runs the function's script on the arguments of the input (by parameter name) and
 * answers with the run's result, output and info messages (userMessage); a callback function runs
 * as one.
 */
public class CustomFunctionHandler extends DefaultEntityHandler
{
	@Override
	protected void handleConvenienceOperation(APIRequest request) throws Exception
	{
		// A call without an id has no function to run and falls into the 4007 refusal below.
		EntityBeanObject function = request.entityId == null ? null : getBean(request, request.entityId);
		if (!"execute".equals(request.convenienceOperationName) || function == null)
		{
			throw new SDPAPIException(4007);
		}
		// The function type only decides whether the run is treated as a callback; the whole input
		// is passed as the arguments.
		request.er.setData(OnPremiseDelugeUtil.execute(function.getString("function_content"), request.inputData.getInputJSON(), "callback".equals(function.optString("function_type"))));
	}
}
