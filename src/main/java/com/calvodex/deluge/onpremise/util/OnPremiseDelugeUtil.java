/*
 * Validates and runs Deluge scripts for the on-premise service desk, reporting outcomes as JSON
 * with "result" set to "success" or "failed". validate parses a script, checks it against a fresh
 * symbol table and on-premise interfaces, and regenerates it into runnable form. execute builds an
 * execution referencer from system properties, custom headers and the engines. It turns JSON
 * parameters into typed positional arguments by the script's declared parameter list, runs the
 * script and converts the output back to JSON. Both catch exceptions and return them as an
 * errorMessage instead of throwing. Recursive helpers translate between JSON and Map/List forms.
 */
package com.calvodex.deluge.onpremise.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.connection.OnPremiseConnectionInterfaceImpl;
import com.calvodex.deluge.onpremise.execute.OnPremiseExecutionClientInterface;
import com.calvodex.deluge.onpremise.execute.OnPremiseExternalInterface;
import com.calvodex.deluge.onpremise.execute.OnPremiseSymbolTableImpl;
import com.calvodex.deluge.onpremise.execute.OnPremiseSystemPropertiesImpl;
import com.calvodex.deluge.onpremise.execute.OnPremiseValidationClientInterface;
import com.calvodex.deluge.onpremise.function.userdefined.OnPremiseUserDefinedFunctionEngine;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.bean.ExecutionBeanImpl;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.v2.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionEngineFactory;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.v2.function.internal.BuiltinFuncitonEngine;
import com.zoho.deluge.v2.function.url.UrlFunctionEngine;
import com.zoho.deluge.v2.integration.function.internal.IntegrationEngine;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremiseDelugeUtil {

	private static final Logger LOGGER = Logger.getLogger(OnPremiseDelugeUtil.class.getName());
	
	/**
	 * Returns "output" holding the regenerated script, or "errorMessage". The symbol table loads
	 * nested custom functions, which are themselves validated through this method.
	 */
	public static JSONObject validate(String script) throws Exception {
		JSONObject validationResult = new JSONObject();
		try {
			OnPremiseSymbolTableImpl symTable = new OnPremiseSymbolTableImpl();
			ClientInterfaceImpl cliInterface = new OnPremiseValidationClientInterface();
			ConnectionInterface connectionInterface = new OnPremiseConnectionInterfaceImpl();
			CommonTree functionTree = ParserUtil.parseUserDefinedWorkflow(script);
			FunctionEngine functionEngine = getFunctionEngine(connectionInterface);
			WorkFlowSymbolTable validatedSymbols = new WorkflowValidator(symTable, cliInterface, connectionInterface, functionEngine, new WebhookEngine(connectionInterface), new DatatypeFactoryImpl()).validate(functionTree, false, false, false, null);
			WorkflowGenerator toGenerateScript = new WorkflowGenerator(symTable, cliInterface, functionEngine, connectionInterface);
			// Generation starts from the first child of the parsed tree.
			String regeneratedScript = toGenerateScript.generate((CommonTree) functionTree.getChild(0), validatedSymbols, null, true);
			LOGGER.log(Level.FINE, ":::regenerated script:::{0}", regeneratedScript);
			validationResult.put("result", "success");
			validationResult.put("output", regeneratedScript);
		}catch (Exception ex) {
			String errorMessage = "";
			if (ex instanceof PopulateException) {
				// Populate errors carry a line number, giving messages like "Error at line : 3,
				// ...".
				errorMessage = "Error at line : " + ((PopulateException) ex).getLineNumber() + ", " + ex.getMessage();
			} else {
				errorMessage = ex.getMessage();
			}
			LOGGER.log(Level.INFO, ":::Validation Errors:::{0}", errorMessage);
			validationResult.put("result", "failed");
			validationResult.put("errorMessage", errorMessage);
			ex.printStackTrace();
		}
		return validationResult;
	}
	
	/**
	 * Runs as a custom function, not a callback.
	 */
	public static JSONObject execute(String script, JSONObject paramDetailsJson) throws Exception
	{
		return execute(script, paramDetailsJson, false);
	}
	
	public static JSONObject execute(String script, JSONObject paramDetailsJson, boolean isCallback) throws Exception
	{
		JSONObject response = new JSONObject();
		OnPremiseSystemPropertiesImpl systemProps = new OnPremiseSystemPropertiesImpl();
		Map<String, String> customHeadermap = new HashMap<>();
		customHeadermap.put("apiclient", "sdp_deluge");//No I18N
		// isCallback only changes this header value, "callbackfunction" versus "customfunction".
		customHeadermap.put("functionType", isCallback ? "callbackfunction" : "customfunction");//No I18N
		OnPremiseDelugeHeaders header = new OnPremiseDelugeHeaders(customHeadermap);
		HashMap<String, Object> delugeExecutionDetails = systemProps.getDelugeExecutionDetails();
		// Headers travel to the engine through the execution-details map taken from the system
		// properties.
		delugeExecutionDetails.put("customHeaders", header);
		OnPremiseExternalInterface externalInterface = new OnPremiseExternalInterface(systemProps);
		OnPremiseSymbolTableImpl symTable = new OnPremiseSymbolTableImpl();
		com.adventnet.workengine.message.ClientInterfaceImpl cliInterface = new OnPremiseExecutionClientInterface(systemProps);
		ConnectionInterface connectionInterface = new OnPremiseConnectionInterfaceImpl();
		// One referencer per call. The catch block reads its resultant, so user log messages
		// survive a failed run.
		ExecutionReferencer referencer = ExecutionReferencer.getInstance(symTable, (RunTimeApp) null, externalInterface, cliInterface, getFunctionEngine(connectionInterface), connectionInterface, new WebhookEngine(connectionInterface), new DatatypeFactoryImpl());
		ExecutionBeanImpl executionBean = new ExecutionBeanImpl();

		try {
			ArrayList argumentList = new ArrayList();
			
			// get parameter details
			String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
			// Arguments are positional in declared order, with the same parsing as the symbol
			// table. "string name, int count" gives type "string" and name "name" first. A name
			// absent from the JSON gets null, so the list length always matches the declared
			// parameter count.
			for (int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++) {
				String key = scriptParams[i].trim().split(" ")[1];
				String dataType = scriptParams[i].trim().split(" ")[0];
				if (paramDetailsJson.has(key)) {
					Object value = paramDetailsJson.get(key);
					// JSON objects become Maps and JSON null becomes null. Every other value is
					// converted from its text by the declared type.
					if (value instanceof JSONObject) {
						argumentList.add((Map<String, Object>) convertToMap(value));
					} else if (JSONObject.NULL.equals(value)) {
						argumentList.add(null);
					} else {
						// Scalars go through their text; a JSON number 5 for an "int" parameter
						// becomes "5", then 5L.
						argumentList.add(getProperDataTypeValue(key, value.toString(), dataType));
					}
				} else {
					argumentList.add(null);
				}
			}
			LOGGER.log(Level.FINE, ":::Argument List:::::::{0}", argumentList);
			Resultant resultant = executionBean.executeFunction(referencer, script, argumentList);
			LOGGER.log(Level.FINE, ":::Return Value:::{0}", resultant.getResult());
			Object result = resultant.getResult();
			response.put("result", "success");
			// A null result leaves "output" absent. Map results become JSONObjects, and anything
			// else is stored as returned.
			if (result != null) {
				if (result instanceof Map) {
					response.put("output", (JSONObject) converToJson(result));
				} else {
					response.put("output", resultant.getResult());
				}
			}
			// The script's own log messages are returned in order under "userMessage".
			if (resultant.getLoggers() != null) {
				JSONArray loggerInfo = new JSONArray();
				for (com.zoho.deluge.error.Logger userLog : resultant.getLoggers()) {
					LOGGER.log(Level.FINE, ":::User Message:::{0}", userLog.getMessage());
					loggerInfo.put(userLog.getMessage());
				}
				response.put("userMessage", loggerInfo);
			}
		} catch (Exception ex) {
			String errorMessage = "";
			if (ex instanceof ExecutionException) {
				// Execution errors are prefixed with the failing script line.
				errorMessage = "Error at line : "+ ((ExecutionException) ex).getLine() + ", " + ((ExecutionException) ex).getMessage();
			} else {
				errorMessage = ex.getMessage();
			}
			LOGGER.log(Level.INFO, ":::Execution Errors:::{0}", errorMessage);
			// The success-path resultant does not exist here, so messages logged before the
			// failure come from the referencer.
			Resultant resultant = referencer.getResultant();
			if (resultant.getLoggers() != null) {
				JSONArray loggerInfo = new JSONArray();
				for (com.zoho.deluge.error.Logger userLog : resultant.getLoggers()) {
					LOGGER.log(Level.FINE, ":::User Message:::{0}", userLog.getMessage());
					loggerInfo.put(userLog.getMessage());
				}
				response.put("userMessage", loggerInfo);
			}
			response.put("result", "failed");
			response.put("errorMessage", errorMessage);
			ex.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Builds a new set holding the integration engine's default blacklisted functions.
	 */
	private static Set<FunctionIdentifier> getBlackListedIntegrationTasks(){
		Set<FunctionIdentifier> defaultBlackListedFunctions = new HashSet();
		defaultBlackListedFunctions.addAll(IntegrationEngine.getDefaultBlackListedFunctions());
		return defaultBlackListedFunctions;
	}
	
	/**
	 * Registers four engines with one shared connection interface: built-in, integration with the
	 * blacklist, URL, and user-defined.
	 */
	public static FunctionEngine getFunctionEngine(ConnectionInterface connectionInterface) {
		FunctionEngineFactory functionEngine = new FunctionEngineFactory();
		functionEngine.addFunctionEngine((FunctionEngine)new BuiltinFuncitonEngine());
		functionEngine.addFunctionEngine((FunctionEngine)new IntegrationEngine(connectionInterface, getBlackListedIntegrationTasks()));
		functionEngine.addFunctionEngine((FunctionEngine)new UrlFunctionEngine());
		functionEngine.addFunctionEngine((FunctionEngine)new OnPremiseUserDefinedFunctionEngine(connectionInterface));
		return functionEngine;
	}
	
	/**
	 * Converts recursively: a Map becomes a JSONObject with string keys (key 1 becomes "1") and
	 * null values as JSONObject.NULL. An Iterable becomes a JSONArray, and anything else is
	 * returned unchanged.
	 */
	public static Object converToJson(Object object) throws Exception {
		if (object instanceof Map) {
			JSONObject json = new JSONObject();
			Map map = (Map) object;
			for (Object key : map.keySet()) {
				if (map.get(key) == null) {
					json.put(key.toString(), JSONObject.NULL);
				} else {
					json.put(key.toString(), converToJson(map.get(key)));
				}
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray array = new JSONArray();
			for (Object value : (Iterable<Object>) object) {
				array.put(converToJson(value));
			}
			return array;
		} else {
			return object;
		}
	}
	/**
	 * The reverse of converToJson: a JSONObject becomes a HashMap and a JSONArray an ArrayList.
	 * Leaves are returned unchanged, so a nested JSONObject.NULL stays JSONObject.NULL rather than
	 * null.
	 */
	public static Object convertToMap(Object object) throws Exception {
		if (object instanceof JSONObject) {
			Map map = new HashMap();
			JSONObject json = (JSONObject) object;
			for (Object key : json.keySet()) {
				String jsonKey = key.toString();
				map.put(jsonKey, convertToMap(json.get(jsonKey)));
			}
			return map;
		} else if (object instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			JSONArray jsonArray = (JSONArray) object;
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(convertToMap(jsonArray.get(i)));
			}
			return list;
		} else {
			return object;
		}
	}
	/*
	 * This method is used to convert argument value to proper datatype
	 * 
	 */
	public static Object getProperDataTypeValue(String name, String value, String datatype) throws Exception {

		// Normalizes the declared type to Deluge names such as "STRING" or "BIGINT" before
		// matching.
		datatype = BuiltInFunctions.getDelugeReturnType(datatype);
		
		if(datatype.equals("STRING")) {
			return value;
		}else if (datatype.equals("BIGINT")) {

			// "12" gives 12L, and "abc" raises argDataTypeMismatch. A null or empty value falls
			// through to the final null.
			if(value != null && !value.isEmpty()) {
				Long longVal = null;
				try {
					longVal = Long.valueOf(value);
					return longVal;
				} catch (Exception e) {
					throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch",
							new String[] { name }, 1);
				}
			}
		 
		} else if (datatype.equals("DECIMAL")) {
	
			if(value != null && !value.isEmpty()) {
				Double doubleVal = null;
				try {
					// "1.5" gives 1.5; unparsable text raises argDataTypeMismatch.
					doubleVal = Double.valueOf(value);
					return doubleVal;
				} catch (Exception e) {
					throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch",
							new String[] { name }, 1);
				}
			}
		
		} else if (datatype.equals("TIMESTAMP") || datatype.equals("DATE")) {
	
			if(value != null && !value.isEmpty()) {
				try {
					// Dates and timestamps are parsed with the current user's date format.
					Object date = DataTypes.convertStringToDate(value, ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
					return date;
				} catch (Exception e) {
					throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch",
							new String[] { name }, 1);
				}
			}
		
		} else if (datatype.equals("BOOLEAN")) {
			
			Boolean bool = null;
			try {
				// Only "true" or "false" in any case are accepted; "yes" raises
				// argDataTypeMismatch, and so does a null value.
				if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
					bool = Boolean.valueOf(value);
					return bool;
				}else {
					throw new Exception();
				}
			} catch (Exception e) {
				throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch",
						new String[] { name }, 1);
			}
		
		}else if (datatype.contains("MAP")) {
			try {
				Map mapValue = FunctionsUtil.tomap(value);
				return mapValue;
			} catch (Exception e) {
				throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeFormatError",
						new String[] { name }, 1);
			}
		} 
		
		// Unrecognised types, and empty number or date values, yield null.
		return null;
	}
}
