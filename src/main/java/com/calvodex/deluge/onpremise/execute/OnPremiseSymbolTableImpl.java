/*
 * Supplies the current user's date format and time zone, and resolves custom functions called from
 * other scripts. A function is fetched from the custom function store by name or by ID on first
 * use. It is validated and regenerated through OnPremiseDelugeUtil.validate, then cached in two
 * maps: name to details, and engine ID to name. Engine IDs are store IDs plus 10000, and the ID
 * lookup subtracts the offset again. The name-and-namespace lookup reads only the cache, so it
 * finds a function only after one of the loading methods has stored it.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremiseSymbolTableImpl extends SymbolTableImpl
{

	private static final Logger LOGGER = Logger.getLogger(OnPremiseSymbolTableImpl.class.getName());
	/**
	 * Cache of function details keyed by the function's api_name.
	 */
	private HashMap<String, Hashtable<String, Object>> functionsList = new HashMap<String, Hashtable<String, Object>>();
	/**
	 * Maps the offset engine ID back to an api_name, so ID lookups reuse the name cache.
	 */
	private HashMap<Long, String> functionIDsList = new HashMap<Long, String>();
	
	@Override
	public String getDateFormat()
	{
		try
		{
			ServiceDeskUtil.getInstance();
			// If the lookup throws, the fallback format is "dd-MMM-yyyy".
			String dateFormat = ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId());
			return (String) dateFormat;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in OnPremiseSymbolTableImpl getDateFormat>>>", e);
			return "dd-MMM-yyyy";
		}
	}

	@Override
	public String getTimeZone()
	{
		try
		{
			// If the lookup throws, the fallback zone is "GMT".
			String timeZone = ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
			return timeZone;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred in OnPremiseSymbolTableImpl getTimeZone>>>", e);
			return "GMT";
		}
	}
	
	public String getAppLinkName()
	{
		// Stored as appLinkName in the details of every loaded function.
		return "SDPOnPremise";
	}
	
	public Hashtable<String, Object> populateFunctionDetails(String appOrNameSpaceOrVarName, String functionName, String nameSpace) throws Exception
	{
		// On a cache miss the function is loaded. Load or validation errors are logged and
		// swallowed, so the method then returns null.
		if (!functionsList.containsKey(functionName))
		{
			try
			{
				JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByName(functionName);
				fillfunctionsList(customFunctionJSON);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.INFO, "DRE Logs :: Error while updating the functionsList in DelugeAppBean", e);
			}
		}
		return functionsList.get(functionName);
	}
	
	private void fillfunctionsList(JSONObject customFunctionJSON) throws Exception
	{
		// An empty JSON object means no function was found, and nothing is cached.
		if (customFunctionJSON.length() > 0)
		{
			Hashtable<String,Object> functionDetailsMap = new  Hashtable<String,Object>();
			// Offsets the store ID into the engine's ID space; store ID 42 becomes 10042.
			functionDetailsMap.put("functionID", 10000L + customFunctionJSON.getLong("id"));
			functionDetailsMap.put("functionName", customFunctionJSON.get("api_name"));
			functionDetailsMap.put("returnType", customFunctionJSON.get("return_type"));
			functionDetailsMap.put("appLinkName", getAppLinkName());
			functionDetailsMap.put("nameSpace", "");
			String script = customFunctionJSON.getString("function_content");
			// The script must validate before it is cached. On failure this throws with the
			// validator's message, so a failing function is never stored.
			JSONObject validationResult = OnPremiseDelugeUtil.validate(script);
			if (!"success".equals(validationResult.getString("result")))
			{
				LOGGER.log(Level.INFO, "DRE validation failed in nested functions");
				throw new Exception(validationResult.getString("errorMessage"));
			}
			// The regenerated script is stored, not the source text.
			functionDetailsMap.put("executeContent", validationResult.getString("output"));
			Hashtable<Integer, String> argTypes = new Hashtable<Integer, String>();
			List<Map<String, Object>> paramDetails = new ArrayList<Map<String, Object>>();
			if (!customFunctionJSON.isNull("param_details"))
			{
				JSONObject paramJSON = new JSONObject(customFunctionJSON.getString("param_details"));
				if (paramJSON.length() > 0)
				{
					// Parameters are read from the text between the first "(" and the first ")".
					// "void f(string a, int b)" gives "string a" and " int b", and the second word
					// of each is the name.
					String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
					// Empty parentheses split into [""], so the loop is skipped.
					for (int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++)
					{
						String key = scriptParams[i].trim().split(" ")[1];
						// Only parameters listed in param_details are recorded. argTypes is keyed
						// by script position, so an unlisted parameter leaves a gap.
						if (paramJSON.has(key))
						{
							Map<String, Object> param = new HashMap<String, Object>();
							String value = paramJSON.getJSONObject(key).getString("dataType");
							value = BuiltInFunctions.getDelugeReturnType(value);
							param.put("paramName", key);
							param.put("paramType", value);
							paramDetails.add(param);
							// Types Deluge does not recognise are recorded as NVIEW.
							DataTypes.DelugeType delugetype = OperatorConstants.isDelugeType(value.toUpperCase()) ? DataTypes.DelugeType.fromStringType(value) : DataTypes.DelugeType.NVIEW;
							argTypes.put(i, delugetype.getTypeAsString());
						}
					}
					// params and paramDetail are present only when param_details is non-empty.
					functionDetailsMap.put("params", argTypes);
					functionDetailsMap.put("paramDetail", paramDetails);
				}
			}
			functionsList.put(customFunctionJSON.getString("api_name"), functionDetailsMap);
			functionIDsList.put((Long) functionDetailsMap.get("functionID"), customFunctionJSON.getString("api_name"));
		}
	}
	
	@Override
	public Hashtable<String, Object> getFunction(Long functionID)
	{
		try
		{
			// On a miss, the store is queried with the offset removed; 10042 fetches store ID 42.
			if (!functionIDsList.containsKey(functionID))
			{
				JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(functionID - 10000L);
				fillfunctionsList(customFunctionJSON);
			}
			// If nothing was found, the ID map yields null, and the name lookup then returns null.
			return functionsList.get(functionIDsList.get(functionID));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "DRE Logs :: Error while getting function in DelugeAppBean", e);
			return null;
		}
	}
	
	@Override
	public Hashtable<String, Object> getFunction(String functionName, String nameSpace)
	{
		// Reads the cache only; nameSpace is ignored.
		return functionsList.get(functionName);
	}
}
