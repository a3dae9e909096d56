/*
 * Builds and reads the JSON bodies of a service desk API, where each response is an "operation"
 * object that holds a "result" with status and message and, for some calls, "details". Callers get
 * one shared instance through getInstance, which prefers a class registered under the
 * API_JSON_UTIL key and otherwise falls back to a plain instance. The response builders pair
 * getResultElement with wrapOperationObject, while getDetailsJSONResponse puts the result beside
 * per-row details and swaps keys for labels in the technician's locale. Parsing runs the other
 * way: getElementAsProperties uses getObject to walk down to one element and flattens it into
 * lower-cased Properties.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;

public class SDPAPIJSONUtil {

    /**
     * Cached instance, null until the first getInstance call fills it.
     */
    private static SDPAPIJSONUtil jsonUtil = null;
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static final Logger LOGGER = Logger.getLogger(SDPAPIJSONUtil.class.getName());

    /**
     * Method to return the API JSON Util instance
     *
     * @return SDPAPIJSONUtil
     */
    public static SDPAPIJSONUtil getInstance() {
        if (jsonUtil == null) {
            try {
                ServiceDeskUtil.getInstance();
                // Any failure, including a registered class of the wrong type, is caught and
                // printed, which leaves jsonUtil null so the plain fallback below is used.
                jsonUtil = ((SDPAPIJSONUtil) ServiceDeskUtil.getUtilClassInstance("API_JSON_UTIL", null));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (jsonUtil == null) {
                jsonUtil = new SDPAPIJSONUtil();
            }
        }
        // Runs on every call, so messageUtil is fetched again even when the cached instance is
        // returned.
        messageUtil = MessageUtil.getInstance();
        return jsonUtil;
    }

    /**
     * Method to get the JSON response
     *
     * @param data has the data to be converted to json
     * @param message has the result message
     * @return the JSON response string, or null on failure
     */
    public String getJSONResponseString(TreeMap data, String message) {
        // Stays null, so any exception in the steps below returns null rather than an error
        // document.
        String response = null;
        try {
            JSONObject resultElement = getResultElement("Success", message);
            convertToElements(data, resultElement);
            return wrapOperationObject(resultElement).toString();

        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return response;
    }

    /**
     * Keys must be Long and values Properties, or the casts throw ClassCastException. Entries are
     * read in the TreeMap's ascending key order, and each one adds an object to "Details", which
     * sits beside "result". For example, {5 -> {title=x}} gives
     * "Details":[{"notesid":5,"title":"x"}]. Because append is used, "Details" is an array even
     * for a single entry.
     */
    public void convertToElements(TreeMap data, JSONObject resultElement) throws JSONException {
        Iterator itr = data.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Long noteID = (Long) entry.getKey();
            Properties noteProp = (Properties) entry.getValue();
            JSONObject resultObj = new JSONObject();
            resultObj.put("notesid", noteID);
            // noteProp's static type is Properties, so the Properties overload of
            // dumpValuesInObject is called, not the HashMap one.
            dumpValuesInObject(noteProp, resultObj);
            resultElement.append("Details", resultObj);
        }
    }

    /**
     * Gives {"result":{"status":...,"message":...}}; with org.json a null message leaves the
     * "message" key out.
     */
    public JSONObject getResultElement(String status, String message) throws JSONException {
        JSONObject resultObj = new JSONObject();
        resultObj.put("status", status);
        resultObj.put("message", message);
        JSONObject result = new JSONObject();
        result.put("result", resultObj);
        return result;
    }

    /**
     * Copies each entry as a string, and a null value becomes "" so the key is still written. Any
     * exception stops the loop, and the keys copied before it stay in resultObj.
     */
    private void dumpValuesInObject(HashMap hashMap, JSONObject resultObj) {
        try {
            Iterator i = hashMap.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Object value = hashMap.get(key);
                String valueStr = "";
                if (value != null) {
                    valueStr = String.valueOf(value);
                }
                resultObj.put(key, valueStr);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * A null input throws NullPointerException at trim. Array values are stored as the text of an
     * ArrayList, so ["a","b"] becomes "[a, b]". Other values go through String.valueOf, so nested
     * objects become JSON text and JSON null becomes "null". Keys are lower-cased and trimmed, so
     * keys that differ only in case or spacing overwrite each other.
     */
    public Properties getElementAsProperties(String input, String element) throws JSONException {
        Properties elementProps = new Properties();
        JSONObject obj = new JSONObject(input.trim());
        JSONObject detailsObj = getObject(obj, element);
        Iterator itr = detailsObj.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            if (detailsObj.get(key) instanceof JSONArray) {
                JSONArray jsonArr = (JSONArray) detailsObj.get(key);
                ArrayList values = new ArrayList();
                for (int i = 0; i < jsonArr.length(); i++) {
                    values.add(jsonArr.get(i));
                }
                key = key.toLowerCase();
                elementProps.put(key.trim(), values.toString());
            } else {
                String value = String.valueOf(detailsObj.get(key));
                key = key.toLowerCase();
                elementProps.put(key.trim(), value);
            }
        }
        return elementProps;
    }

    public String getJSONResponseForUpdate(Boolean isUpdated, String requestID) throws JSONException {
        JSONObject resultElement = null;
        // A null isUpdated throws NullPointerException when it is unboxed. A failed edit reports
        // status "Failed".
        if (isUpdated) {
            resultElement = getResultElement("Success", "Request " + requestID + " successfully edited");
        } else {
            resultElement = getResultElement("Failed", "Failed to edit request " + requestID);
        }
        return wrapOperationObject(resultElement).toString();
    }

    public JSONObject wrapOperationObject(JSONObject resultElement) throws JSONException {
        JSONObject operationObj = new JSONObject();
        operationObj.put("operation", resultElement);
        // Each wrapped response is logged in full at INFO level.
        LOGGER.log(Level.INFO, "Json response : {0}", operationObj);
        return operationObj;
    }

    public String getJSONResponseForDelete(String requestID) throws JSONException {
        JSONObject resultElement = null;
        // Reports Success whatever the requestID is; no check is made here.
        resultElement = getResultElement("Success", "Request " + requestID + " successfully deleted");
        return wrapOperationObject(resultElement).toString();
    }

    /**
     * Append roles for User to response object
     *
     * @param userRoles
     * @param technicianDetails
     * @param roleCode
     * @return jsonUserRoleDetails
     * @throws JSONException
     */
    public String populateUserAuthRoles(List userRoles, HashMap technicianDetails, int roleCode) throws JSONException {

        // technicianDetails values must be String, apart from technicianId, which must be Long, or
        // the casts fail. A missing entry gives null, and org.json's put then leaves that key out.
        JSONObject operObject = new JSONObject();
        //Result Object for operation window
        JSONObject resultObject = new JSONObject();
        resultObject.put("status", "Success");
        resultObject.put("message", "Authenticated succesfully.");
        resultObject.put("rolecode", String.valueOf(roleCode));

        // Technician Object for details window.
        JSONObject techRolesObject = new JSONObject();
        techRolesObject.put("technicianemail",(String) technicianDetails.get("technicianEmail"));
        techRolesObject.put("techniciandept",(String) technicianDetails.get("technicianDept"));
        techRolesObject.put("technicianname",(String) technicianDetails.get("technicianName"));
        techRolesObject.put("technicianid",(Long) technicianDetails.get("technicianId"));
        techRolesObject.put("techniciantype",(String) technicianDetails.get("technicianType"));
        
        //Roles Object from userRoles loop for permissions windows
        JSONObject reqRolesObject = new JSONObject();
        // Each role must be a String; each role name becomes a key set to "true", so a repeated
        // name yields one key.
        for (int i = 0; i < userRoles.size(); i++) {
            String roleName = (String) userRoles.get(i);
            reqRolesObject.put(roleName, "true");
        }
        // permissions window
        JSONObject rolesObject = new JSONObject();
        rolesObject.put("requests", reqRolesObject);
        rolesObject.put("technician", techRolesObject);
        

        // wrap up all object to details window
        JSONObject detailsObject = new JSONObject();
        detailsObject.put("techniciankey", (String) technicianDetails.get("technicianKey"));
        detailsObject.put("permissions", rolesObject);
        detailsObject.put("buildnumber", SDDataManager.getInstance().getBuildNumber());
        detailsObject.put("portalid", MDHThreadLocal.getHelpdesk());
        try {
            // If the product name can't be read, the failure is only logged and "build" is left
            // out.
            detailsObject.put("build", ServiceDeskUtil.getInstance().getProductName());                      
        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception Occured while adding build name {0}",e);
        } 
        

        operObject.put("name", "AUTH");
        operObject.put("result", resultObject);
        operObject.put("details", detailsObject);

        // Stays null when there is no base currency or the lookup throws, and then the put below
        // leaves "base_currency" out.
        JSONObject currency = null;
        try {
            CurrencyUtil currencyDetails = new CurrencyUtil();
            JSONObject baseCurrency = currencyDetails.getBaseCurrencyJson();
            if (baseCurrency != null) {
                // The exchange rate is looked up by the base currency's code.
                Double exchangeRate = currencyDetails.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
                currency = new JSONObject().put("name", baseCurrency.get("baseCurrencyName"))
                        .put("symbol", baseCurrency.get("baseCurrencySymbol"))
                        .put("code", baseCurrency.getString("baseCurrencyCode"))
                        .put("exchange_rate", exchangeRate);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // detailsObject is already held inside operObject, so adding the currency this late still
        // shows it in the returned string.
        detailsObject.put("base_currency", currency);

        return new JSONObject().put("operation", operObject).toString();
    }

    public JSONObject getObject(JSONObject obj, String element) throws JSONException {
        // "operation" and "details" are required; getJSONObject throws JSONException if either is
        // absent or not an object.
        JSONObject operationObj = obj.getJSONObject("operation");
        JSONObject detailsObj = operationObj.getJSONObject("details");
        // The element name is matched without regard to case, e.g. "Note" returns
        // details.notes.note. A null or unknown name returns the details object itself.
        if (element != null && element.equalsIgnoreCase("note")) {
            JSONObject finalObj = detailsObj.getJSONObject("notes").getJSONObject("note");
            return finalObj;
        } else if (element != null && element.equalsIgnoreCase("worklog")) {
            JSONObject finalObj = detailsObj.getJSONObject("worklogs").getJSONObject("worklog");
            return finalObj;
        } else if (element != null && element.equalsIgnoreCase("resolution")) {
            JSONObject finalObj = detailsObj.getJSONObject("resolution");
            return finalObj;
        } else {
            return detailsObj;
        }
    }

    /**
     * Properties is a Hashtable, which holds no null values, so each key read from keySet maps to
     * a value passed through String.valueOf. Default properties are not part of keySet and are not
     * copied.
     */
    private void dumpValuesInObject(Properties hashMap, JSONObject resultObj) {
        try {
            Iterator i = hashMap.keySet().iterator();
            while (i.hasNext()) {
                String key = (String) i.next();
                Object value = hashMap.get(key);
                String valueStr = "";
                if (value != null) {
                    valueStr = String.valueOf(value);
                }
                resultObj.put(key, valueStr);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * The method converts the output data map to a JSON response string
     *
     * @throws Exception
     */
    public String getDetailsJSONResponse(LinkedHashMap outputDataHash, String sectionName, String operationName, String requestURL, Long technicianID) throws Exception {
        Iterator itr;
        JSONObject response = new JSONObject();
        // Status, message and totalRows are read before the map goes to removeOperationStatus and
        // before totalRows is removed, because every entry left in the map is later cast to a Long
        // id and a row map.
        String operationStatus = (String) outputDataHash.get("OPERATIONSTATUS");
        String operationMessage = (String) outputDataHash.get("MESSAGE");
        String totalRows = null;
        if (outputDataHash.containsKey("totalRows")) {
            totalRows = String.valueOf(outputDataHash.get("totalRows"));
        }
        SDPAPIUtil.getInstance().removeOperationStatus(outputDataHash);
        SDResourceBundle bnd = null;
        try {
            // A null technicianID throws here and is caught, so bnd stays null. Each getString
            // below then fails with NullPointerException, which is printed, and each key keeps its
            // own name.
            Locale locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(technicianID.longValue()));
            bnd = new SDResourceBundle(locale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int size = outputDataHash.size();
        JSONObject detailsElement = new JSONObject();
        detailsElement.put("name", operationName);
        detailsElement.put("module", sectionName);
        if (totalRows != null) {
            detailsElement.put("TotalRows", totalRows);
            // Removed so the row loop does not try to cast the count to LinkedHashMap.
            outputDataHash.remove("totalRows");
        }
        // Only the inner status and message object is kept, put under "result" beside name and
        // module.
        detailsElement.put("result", getInstance().getResultElement(operationStatus, operationMessage).getJSONObject("result"));
        itr = outputDataHash.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            // A key that is not Long or a value that is not a LinkedHashMap throws
            // ClassCastException out of this method.
            Long id = (Long) entry.getKey();
            LinkedHashMap data = (LinkedHashMap) entry.getValue();
            Iterator innerItr = data.entrySet().iterator();
            JSONObject elementsKey = new JSONObject();
            while (innerItr.hasNext()) {
                Map.Entry innerEntry = (Map.Entry) innerItr.next();
                String key = (String) innerEntry.getKey();

                try {
                    key = bnd.getString(key);
                } catch (MissingResourceException mrex) {
                    // keys without a localized entry keep their original name
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Object value = innerEntry.getValue();
                // List items are turned into their strings, so a null item throws
                // NullPointerException. Values of other types are stored as they are.
                if (value instanceof ArrayList) {
                    Iterator iterator = ((ArrayList) value).iterator();
                    ArrayList<String> arrayList = new ArrayList<>();
                    while (iterator.hasNext()) {
                        arrayList.add(iterator.next().toString());
                    }
                    value = arrayList;
                }
                elementsKey.put(key, value);
            }
            // append builds "details" as an array with one object per row, in the map's insertion
            // order. For example, two rows give "details":[{...},{...}], and one row still gives
            // an array of one.
            detailsElement.append("details", elementsKey);
        }
        response.put("operation", detailsElement);

        return response.toString();
    }

    /**
     * Method to convert the XML Document Object to a JSON object
     *
     * @return JSONObject, or null on failure
     */
    public JSONObject getDocumentAsString(Document document) throws Exception {
        JSONObject json;
        try {
            XML xml = new XML();
            // The document is first turned into XML text by SDPAPIXMLUtil and then parsed into
            // JSON; any failure is printed and the method returns null.
            json = xml.toJSONObject(SDPAPIXMLUtil.getInstance().getDocumentAsString(document));
            return json;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /*
     * Utility to handle the JSONArray type variables
     */
    public String jsonArrayToString(JSONArray jsonArray){
    	// Joins the elements' string forms with commas, so [1,"a",true] becomes "1,a,true" and an
    	// empty array gives "". An element that can't be read is printed and skipped.
    	StringBuilder stringBuilder=new StringBuilder();
    	for(int i=0;i<jsonArray.length();i++){
    		try{
    			stringBuilder.append(jsonArray.get(i).toString());
    			stringBuilder.append(",");
    		}
    		catch(JSONException e){
    			e.printStackTrace();
    		}
    	}
    	// Removes the trailing comma only when at least one element was added.
    	if(stringBuilder.length()>0 && stringBuilder.charAt(stringBuilder.length()-1)==",".charAt(0)){
    		stringBuilder.deleteCharAt(stringBuilder.length()-1);
    	}
    	return stringBuilder.toString();
    }

}
