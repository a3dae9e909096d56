/*
 * Answers a GET_LIST with the mobile app security settings, minus the response-ignore fields, and
 * refuses every other call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;

/**
 * The mobile apps' security settings (MOBILEAPPCONFIG), read as one record without the secrets.
 */
public class MobileAppConfigHandler extends DefaultEntityHandler
{
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		EntityMessages messages = new EntityMessages();
		// Failures, authorization's included, are never thrown to the caller. They are recorded as
		// messages on the response, so er carries either the data or the failure.
		try
		{
			authorize(request);
			// A single-record GET or any convenience operation is refused with 4007, and this
			// check only runs after authorization.
			if (request.operation != EntityOperation.GET_LIST || request.convenienceOperationName != null)
			{
				throw new SDPAPIException(4007);
			}
			request.er.setData(MobileAppConfigUtil.filterJson(MobileAppConfigUtil.getMobileAppConfigurationsAsJson(MobileAppConfigUtil.SECURITY_SETTINGS), MobileAppConfigUtil.RESPONSE_IGNORE_FIELDS));
		}
		catch (Exception e)
		{
			messages.addFailure(e);
		}
		request.er.addMessages(messages);
	}
}
