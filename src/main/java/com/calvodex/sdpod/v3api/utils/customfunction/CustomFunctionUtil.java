/*
 * getCustomFunction serves both lookups and returns an empty object when nothing matches. The
 * remaining methods check a function record against its script. validateParamDetails checks each
 * parameter's shape, validateParamReturntype checks that the types are known,
 * isFunctionNameParameterMismatch compares the script header with the record, and
 * validateDREScript passes the script to the engine. The two type checks read each dataType with
 * getString or getJSONObject, which throw where it is missing, so validateParamDetails guards
 * them.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

/**
 * Custom functions (table CustomFunction): read by API name or id, and the checks of a function's
 * record against its script. Types compare as the engine names them (int and bigint alike).
 */
public class CustomFunctionUtil
{
	private static final String TABLE = "CustomFunction";

	public static JSONObject getCustomFunctionByName(String apiName) throws Exception
	{
		return getCustomFunction(new Criteria(Column.getColumn(TABLE, "API_NAME"), apiName, QueryConstants.EQUAL));
	}

	public static JSONObject getCustomFunctionByID(Long id) throws Exception
	{
		return getCustomFunction(new Criteria(Column.getColumn(TABLE, "ID"), id, QueryConstants.EQUAL));
	}

	/** {id, api_name, return_type, function_content, param_details (JSON text)} of the function, or {} where there is none. */
	private static JSONObject getCustomFunction(Criteria criteria) throws Exception
	{
		// getRow gives the first CustomFunction row matching the criteria, or null.
		Row row = DataAccessUtil.getInstance().get(TABLE, criteria).getRow(TABLE);
		JSONObject function = new JSONObject();
		if (row != null)
		{
			// org.json's put removes a key whose value is null, so a null column is left out of
			// the result rather than stored as null.
			function.put("id", row.get("ID")).put("api_name", row.get("API_NAME")).put("return_type", row.get("RETURN_TYPE")).put("function_content", row.get("FUNCTION_CONTENT"))
					.put("param_details", row.get("PARAM_DETAILS"));
		}
		return function;
	}

	/** Refuses (4001) details of a parameter that are not an object with its dataType. */
	public static void validateParamDetails(JSONObject paramDetails) throws SDPAPIException
	{
		for (String param : paramDetails.keySet())
		{
			JSONObject details = paramDetails.optJSONObject(param);
			// {"count": {"dataType": "int"}} passes; {"count": "int"} or an object without
			// dataType is refused.
			if (details == null || details.optString("dataType").isEmpty())
			{
				throw new SDPAPIException(4001, "param_details");
			}
		}
	}

	/**
	 * The message key where the script's header, "<return type> <name>(<type> <param>, ...)", gives
	 * another name, return type or parameters (names and types) than the record; else null.
	 */
	public static String isFunctionNameParameterMismatch(String script, String apiName, JSONObject paramDetails, String returnType)
	{
		// The first "(" and the first ")" in the whole script mark the parameter list.
		int open = script.indexOf('(');
		int close = script.indexOf(')');
		// The text before "(" must be exactly two words, type and name: "map getTotals(int n)"
		// gives ["map", "getTotals"]. A script without "(" gives no words and a name mismatch.
		String[] header = open < 0 ? new String[0] : script.substring(0, open).trim().split("\\s+");
		if (header.length != 2 || !header[1].equals(apiName))
		{
			return "dre.function.name.mismatch";
		}
		// Both types pass through getDelugeReturnType, so different spellings of the same engine
		// type compare equal.
		if (!BuiltInFunctions.getDelugeReturnType(header[0]).equals(BuiltInFunctions.getDelugeReturnType(returnType)))
		{
			return "dre.function.returntype.mismatch";
		}
		// A missing ")" (index -1), or one before "(", gives no parameter text; "()" gives an
		// empty list.
		String params = close < open ? "" : script.substring(open + 1, close).trim();
		Set<String> names = new HashSet<>();
		for (String param : params.isEmpty() ? new String[0] : params.split(","))
		{
			String[] typeAndName = param.trim().split("\\s+");
			// A parameter that is not exactly two words, such as "int", or whose name the record
			// lacks, is a mismatch.
			JSONObject details = typeAndName.length == 2 ? paramDetails.optJSONObject(typeAndName[1]) : null;
			if (details == null || !BuiltInFunctions.getDelugeReturnType(typeAndName[0]).equals(BuiltInFunctions.getDelugeReturnType(details.getString("dataType"))))
			{
				return "dre.function.param.mismatch";
			}
			names.add(typeAndName[1]);
		}
		// Comparing name sets catches record parameters that the script leaves out; order is not
		// compared. A script with (int a) against the record {a, b} gives a mismatch.
		return names.equals(paramDetails.keySet()) ? null : "dre.function.param.mismatch";
	}

	/**
	 * The message key where the return type or a parameter's type is not a data type of the engine
	 * (void only as the return type); else null. The function's type and module add no rule here.
	 */
	public static String validateParamReturntype(String functionType, String module, JSONObject paramDetails, String returnType)
	{
		// The result is true only when the return type is an engine type, void included.
		boolean known = OperatorConstants.isDelugeType(BuiltInFunctions.getDelugeReturnType(returnType));
		for (String param : paramDetails.keySet())
		{
			String type = BuiltInFunctions.getDelugeReturnType(paramDetails.getJSONObject(param).getString("dataType"));
			// Each parameter's type must be an engine type other than VOID; one failure makes the
			// whole result false.
			known &= !"VOID".equals(type) && OperatorConstants.isDelugeType(type);
		}
		return known ? null : "dre.function.datatype.invalid";
	}

	/** {result: success, output: the script as the engine writes it} or {result: failed, errorMessage}. */
	public static JSONObject validateDREScript(String script) throws Exception
	{
		// The engine's answer is returned unchanged.
		return OnPremiseDelugeUtil.validate(script);
	}
}
