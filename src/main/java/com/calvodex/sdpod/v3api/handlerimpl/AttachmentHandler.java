/*
 * Adds a download operation to the generic entity handling of attachments. It first reads the
 * record through getBean so the call's parent restriction applies, then reads the raw attachment
 * row for its stored path, filename and authentication id, and answers with a file response
 * instead of JSON data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Attachments (SDeskAttachment): records as any entity's, and the convenience operation download,
 * which answers with the attachment's file (ATTACHMENTPATH, from the server home).
 */
public class AttachmentHandler extends DefaultEntityHandler
{
	@Override
	protected void handleConvenienceOperation(APIRequest request) throws Exception
	{
		// Any other operation name, or an id not found within the parent, is refused with 4007
		// before the file row is read.
		if (!"download".equals(request.convenienceOperationName) || getBean(request, request.entityId) == null)
		{
			throw new SDPAPIException(4007);
		}
		Row row = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), request.entityId, QueryConstants.EQUAL)).getRow("SDeskAttachment");
		request.er = new FileResponse(request.entity.getName(), AttachmentUtil.getInstance().getAbsolutePath(row.getString("ATTACHMENTPATH")), row.getString("FILENAME"), row.getLong("AUTHENTICATIONID"));
		request.result = new APIResult(request.er);
	}
}
