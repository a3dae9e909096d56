/*
 * Wraps a job's JSON input so it is never null: a null JSON becomes an empty object.
 */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/**
 * The input of one job, stored as JSON in JobDetails.INPUTJSON.
 */
public class JobInput
{
	private final JSONObject input;

	public JobInput(JSONObject input)
	{
		this.input = input == null ? new JSONObject() : input;
	}

	public boolean isEmpty()
	{
		// True for null and empty input alike.
		return input.isEmpty();
	}

	/** The input itself, not a copy: keys put on it are stored with the job. */
	public JSONObject toJSONObject()
	{
		return input;
	}

	@Override
	public String toString()
	{
		return input.toString();
	}
}
