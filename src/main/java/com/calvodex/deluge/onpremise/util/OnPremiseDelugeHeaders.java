/*
 * A string-to-string map of a run's custom headers, filled by copying the given map when
 * constructed.
 */
package com.calvodex.deluge.onpremise.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The custom headers of a run of a custom function, by name (apiclient, functionType).
 */
public class OnPremiseDelugeHeaders extends HashMap<String, String>
{
	public OnPremiseDelugeHeaders(Map<String, String> headers)
	{
		super(headers);
	}
}
