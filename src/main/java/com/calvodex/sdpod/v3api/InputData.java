package com.calvodex.sdpod.v3api;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The input_data of a v3 call: the record's values under the entity's name, or the list_info of a list.
 */
public class InputData
{
	public final Entity entity;
	public ListInfo listInfoObj;
	private final JSONObject input;
	private NavigationInfo parentInfo;

	public InputData(Entity entity, JSONObject input)
	{
		this.entity = entity;
		this.input = input == null ? new JSONObject() : input;
		this.listInfoObj = this.input.has("list_info") ? new ListInfo(this.input.getJSONObject("list_info")) : null;
	}

	public InputData(Entity entity, ListInfo listInfo)
	{
		this(entity, new JSONObject());
		this.listInfoObj = listInfo;
	}

	/** The values under the entity's name where the input has them, else the whole input. */
	public JSONObject getInputJSON()
	{
		JSONObject values = entity == null ? null : input.optJSONObject(entity.getName());
		return values != null ? values : input;
	}

	/** The record's values as a bean of the entity, under the parent of a convenience operation where one is given. */
	public EntityBeanObject getCurrentBeanObject() throws Exception
	{
		return EntityBeanObject.getNewBeanObject(entity, getInputJSON(), parentInfo);
	}

	public ListInfo getListInfo()
	{
		return listInfoObj;
	}

	/** The input of a convenience operation that the server calls itself, under the parent where one is given. */
	public static InputData getInputDataForCustomOperation(JSONObject input, Entity entity, NavigationInfo parentInfo)
	{
		InputData inputData = new InputData(entity, input);
		inputData.parentInfo = parentInfo;
		return inputData;
	}

	/** The input_data of the request: its parameter, else the body (JSON, or a form with input_data). */
	public static InputData constructInputData(URIParseResult parseResult, HttpServletRequest request, boolean isNonLogin) throws SDPAPIException
	{
		String inputData = request.getParameter("input_data");
		try
		{
			if (inputData == null && request.getContentLength() != 0)
			{
				String body;
				try (BufferedReader reader = request.getReader())
				{
					body = reader.lines().collect(Collectors.joining("\n")).trim();
				}
				inputData = body.startsWith("input_data=") ? URLDecoder.decode(body.substring("input_data=".length()), StandardCharsets.UTF_8) : body;
			}
			return new InputData(parseResult.entity, inputData == null || inputData.isEmpty() ? null : new JSONObject(inputData));
		}
		catch (JSONException | IOException e)
		{
			throw new SDPAPIException(4000, "input_data");
		}
	}
}
