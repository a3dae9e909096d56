/*
 * Collects the outcome of one call and turns it into the JSON body and the HTTP status. Handlers
 * set either one record or a list, optional list_info and the messages. The final status comes
 * from the messages alone, so data set on a failed call is never written out.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * The response of one v3 call: the record or the list of records, the list_info of a list, and
 * the messages.
 */
public class EntityOrRelationshipResponse
{
	private final String entityName;
	/**
	 * Holds either a JSONObject or a JSONArray, so the last setData call wins. getData and
	 * getDataList each return null for the other kind.
	 */
	private Object data;
	private JSONObject listInfo;
	private EntityMessages messages = new EntityMessages();

	public EntityOrRelationshipResponse(String entityName)
	{
		this.entityName = entityName;
	}

	public void setData(JSONObject data)
	{
		this.data = data;
	}

	public void setData(JSONArray data)
	{
		this.data = data;
	}

	public JSONObject getData()
	{
		return data instanceof JSONObject ? (JSONObject) data : null;
	}

	public JSONArray getDataList()
	{
		return data instanceof JSONArray ? (JSONArray) data : null;
	}

	/** A tag of the record or list sent, which changes when they do; none for a failure. */
	public String getETag()
	{
		// The tag is the String hash of the serialized data in hex, inside double quotes; a hash
		// of 255 gives "ff". Two payloads that serialize alike always get the same tag.
		return getFinalStatus() == MessageType.SUCCESS && data != null ? "\"" + Integer.toHexString(data.toString().hashCode()) + "\"" : null;
	}

	public void setListInfo(JSONObject listInfo)
	{
		this.listInfo = listInfo;
	}

	public void addMessages(EntityMessages entityMessages)
	{
		// Replaces the current messages rather than merging them, so the last set given alone
		// decides the status.
		this.messages = entityMessages;
	}

	public EntityMessages getMessages()
	{
		return messages;
	}

	public MessageType getFinalStatus()
	{
		return messages.getStatus();
	}

	/** {"<entity>": record} or {"<entities>": [..], "list_info": {..}}, with "response_status". */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		JSONObject result = new JSONObject();
		JSONObject status = new JSONObject();
		if (getFinalStatus() == MessageType.SUCCESS)
		{
			status.put("status_code", 2000).put("status", "success");
			if (data instanceof JSONArray)
			{
				Entity entity = Entity.getByName(entityName);
				// A list goes under the entity's plural name. A name that matches no entity is
				// used as it stands.
				result.put(entity == null ? entityName : entity.getPluralName(), data);
				if (listInfo != null)
				{
					result.put("list_info", listInfo);
				}
			}
			else if (data != null)
			{
				result.put(entityName, data);
			}
		}
		else
		{
			// On failure, only the status and messages are written; any data or list_info is left
			// out.
			status.put("status_code", 4000).put("status", "failed").put("messages", messages.getMessages());
		}
		return result.put("response_status", status);
	}

	public int getFinalHttpStatusCode(EntityOperation operation)
	{
		if (getFinalStatus() == MessageType.FAILED)
		{
			return messages.getHttpStatus();
		}
		// A successful add answers 201; every other successful operation answers 200.
		return operation == EntityOperation.ADD ? 201 : 200;
	}
}
