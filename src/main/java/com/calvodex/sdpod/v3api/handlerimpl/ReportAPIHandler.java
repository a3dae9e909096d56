/*
 * Refuses plain calls, then hands every report convenience call to ReportAPIUtil after
 * authorization and puts its response on the request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.reports.utils.ReportAPIUtil;

/**
 * Reports (CustomReport_Details) over the v3 API: only their convenience operations execute,
 * execute_query and query_reports, which ReportAPIUtil runs and answers; other calls are refused
 * with 4007.
 */
public class ReportAPIHandler extends DefaultEntityHandler
{
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		// Checked before authorization, so a plain call gets 4007 whatever the caller's rights.
		if (request.convenienceOperationName == null)
		{
			throw new SDPAPIException(4007);
		}
		authorize(request);
		// request.er and request.result.er end up as the same object.
		request.er = request.result.er = ReportAPIUtil.getInstance().handleOperation(request).er;
	}
}
