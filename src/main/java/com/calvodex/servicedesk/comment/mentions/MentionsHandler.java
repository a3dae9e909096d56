/*
 * Serves a comment on one record. getRejectedUsersList checks each mentioned id against AaaUser,
 * and parsePlaceholders reads the record once through the API, then replaces each placeholder in
 * the text with the record's value.
 */
package com.calvodex.servicedesk.comment.mentions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Checks the users mentioned in a comment on a record and fills in its placeholders from the record.
 */
public class MentionsHandler
{
	/** The mentioned ids that are no user of the server. */
	public List<String> getRejectedUsersList(String parentEntity, Long parentId, Long grandParentId, List<Long> mentionsList) throws Exception
	{
		List<String> rejected = new ArrayList<>();
		for (Long userId : mentionsList)
		{
			// An id counts as a user where an AaaUser row with that USER_ID exists. One query runs
			// per id, so n mentions cost n reads.
			if (!DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL)).containsTable("AaaUser"))
			{
				// Kept as text, the form in which MentionsUtil holds mention values.
				rejected.add(userId.toString());
			}
		}
		return rejected;
	}

	/** Each @[placeholder:field] becomes the value of the field of the record commented on (the name of a record it refers to). */
	public String parsePlaceholders(String parentEntity, Long parentId, String comment, List<Long> mentionsList, List<String> placeholders) throws Exception
	{
		// With no placeholders there is no API call and the text is returned unchanged.
		if (placeholders == null || placeholders.isEmpty())
		{
			return comment;
		}
		// Read once for all placeholders; a missing record leaves every placeholder empty.
		EntityBeanObject record = (EntityBeanObject) SDPAPIUtil.invokeGetAPI(parentEntity, parentId, null, null, true, true, false, null).er.getData();
		for (String placeholder : placeholders)
		{
			Object value = record == null ? null : record.opt(placeholder);
			if (value instanceof JSONObject)
			{
				// A field that points to another record is an object, and its name is shown. For
				// example, {"id":5,"name":"Network"} gives Network.
				value = ((JSONObject) value).opt("name");
			}
			// A null or JSON null value removes the placeholder, and every copy of it in the text
			// is replaced.
			comment = comment.replace("@[placeholder:" + placeholder + "]", value == null || value == JSONObject.NULL ? "" : value.toString());
		}
		return comment;
	}
}
