/*
 * Turns report definitions into v3 list-API requests and turns the JSON that comes back into
 * per-column report values. getResultMap drives the request side: it rewrites criteria with
 * parseCriteria, builds a list_info object of fields, paging, sorting, grouping and search
 * criteria, and sends it through getMergedResponseObject and getAPIResponseObject to SDPAPIUtil.
 * It then flattens lookup-style custom-field values in the records to plain names. getFieldValue
 * later reads one column out of such a record according to its ColumnData. The module-id to
 * entity-name map that decides API support is kept in CacheUtil, and one shared instance is
 * reached through getInstance.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.reports.apifw.config.APIMatrixReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.config.MatrixReportConfig;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIReportUtil {
    private static Logger logger = Logger.getLogger(APIReportUtil.class.getName());

    protected APIReportUtil() {
    }

    /**
     * Holder idiom: the nested class is initialised only on the first getInstance call, so the
     * instance is created lazily and once per class loader.
     */
    private static class ObjectHolder {

        public static APIReportUtil instance = null;

        static {
            try {
                // ServiceDeskUtil may supply a registered subclass under the key API_REPORT_UTIL,
                // which is why the constructor is protected rather than private.
                instance = (APIReportUtil) ServiceDeskUtil.getUtilClassInstance("API_REPORT_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "API Report :: Exception while instantiating APIReportUtil : ", ex);
            }
            // Falls back to the base class when lookup throws or yields null, so getInstance never
            // returns null.
            if(instance == null) {
                instance = new APIReportUtil();
            }
        }
    }

    public static APIReportUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Builds a map from MODULE_ID to ENTITY_NAME for Report_Modules rows whose IS_API flag is
     * true, reading the cache first and the table only on a miss.
     */
    private HashMap getReportEntityNames() {
        HashMap<Long, String> apiModuleMap = (HashMap) CacheUtil.getFromCache("REPORTS_API_MODULEs");
        if(apiModuleMap == null) {
            apiModuleMap = new HashMap();
            try {
                Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "IS_API"), true, 0);
                Iterator itr = ReportUtil.getInstance().getModuleNames().getRows("Report_Modules", criteria);
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    apiModuleMap.put(row.getLong("MODULE_ID"), row.getString("ENTITY_NAME"));
                }
                // An empty map is not cached, so the table is queried again on the next call. The
                // cache entry is tied to the Report_Modules table.
                if(apiModuleMap.size() > 0) {
                    List tables = new ArrayList();
                    tables.add("Report_Modules");
                    CacheUtil.addToCache("REPORTS_API_MODULEs", apiModuleMap, tables);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "API Report :: Unable to Fetch Data from Report_Modules");
            }
        }
        return apiModuleMap;
    }

    /**
     * Returns null when the module has no API entity or is unknown.
     */
    public String getReportEntityName(Long moduleId) {
        return (String) getReportEntityNames().get(moduleId);
    }

    public boolean isAPISupported(Long moduleId) {
        return getReportEntityNames().get(moduleId) != null;
    }

    /**
     * A request carrying previousConfig is always treated as API-supported; otherwise a missing or
     * non-"true" isAPISupported parameter gives false, as Boolean.parseBoolean does for null.
     */
    public boolean isAPISupported(HttpServletRequest req) {
        return req.getParameterMap().containsKey("previousConfig") ? true : Boolean.parseBoolean(req.getParameter("isAPISupported"));
    }

    /**
     * Seconds are dropped by integer division; e.g. "5400000" ms gives 90 minutes, so hour 1 and
     * minutes 30, returned as "1 : 30". A non-numeric string throws NumberFormatException.
     */
    public String convertToTimeFormat(String longValue) throws Exception {
        long millis = Long.parseLong(longValue);
        long minutes = millis / (1000 * 60);
        long hour = minutes / 60;
        minutes = minutes % 60;
        return hour + " : " + minutes;
    }

    /**
     * Truncates to whole mebibytes; e.g. "1572864" gives 1 because 1.5 is cut down, returned as "1
     * MB".
     */
    public String convertBytesToMB(String byteValues) throws Exception {
        Long bytes = new Long(byteValues);
        return (bytes / (1024 * 1024)) + " MB";
    }

    public ArrayList convertToArrayList(Object[] colIds) throws Exception {
        return convertToArrayList(colIds, false);
    }

    /**
     * A null array gives an empty list.
     */
    public ArrayList convertToArrayList(Object[] objArr, boolean isAPI) {
        ArrayList v = new ArrayList();
        if(objArr != null) {
            v = new ArrayList(objArr.length);
            // In API mode column ids stay strings, and null, empty and "-1" entries, the marker
            // for no column, are skipped.
            if(isAPI) {
                for(Object o : objArr) {
                    if((o != null) && (!"".equals(o)) && (!"-1".equals(o))) {
                        v.add(o.toString());
                    }
                }
            } else {
                // Outside API mode every non-null entry must parse as a long, or
                // NumberFormatException is thrown.
                for(Object o : objArr) {
                    if(o != null) {
                        v.add(Long.valueOf(Long.parseLong(o.toString()+"")));
                    }
                }
            }
        }
        return v;
    }

    /**
     * For nested ("." containing) columns, moves null values out of the value list
     * into a separate "or" criterion that matches null.
     */
    public ArrayList<CriteriaDetails> parseCriteria(ArrayList<CriteriaDetails> criteriaDetails) {
        ArrayList<CriteriaDetails> parsedCriterta = new ArrayList<>();
        CriteriaDetails subCriteria = null;
        if(criteriaDetails == null) {
            return null;
        }
        // Each entry is copied, so the caller's list and CriteriaDetails objects are left
        // unchanged.
        for(CriteriaDetails cds: criteriaDetails) {
            CriteriaDetails tempCds = new CriteriaDetails();
            tempCds.columnName = cds.columnName;
            tempCds.criteriaName = cds.criteriaName;
            tempCds.criteriaID = cds.criteriaID;
            tempCds.value = cds.value;
            tempCds.matchType = cds.matchType;
            // Only dotted column names with a value are rewritten. The value's string form is
            // expected to be a JSON array such as ["a","b",null], so the first and last
            // characters, the brackets, are cut off.
            if(tempCds.columnName.contains(".") && tempCds.value != null) {
                String rawValue = tempCds.value.toString();
                rawValue = rawValue.substring(1, rawValue.length() - 1);
                // Enters either when the values contain null, or when criteriaID is 2 or 4 even
                // without null. In the second case an extra null-matching criterion is still
                // added.
                if(StringUtils.containsIgnoreCase(rawValue, "null") || (tempCds.criteriaID == 2 || tempCds.criteriaID == 4) && !StringUtils.containsIgnoreCase(rawValue, "null")) {
                    // Drops every bare "null" token together with one comma beside it; e.g.
                    // "a","b",null becomes "a","b".
                    rawValue = rawValue.replaceAll("(?i)(^|,)null(?=,|$)", "").replaceFirst("^,", "");
                    // If only nulls were listed, e.g. [null], nothing is left, so the original
                    // criterion is kept as is and no extra criterion is added.
                    if(!rawValue.isEmpty()) {
                        subCriteria = new CriteriaDetails();
                        subCriteria.columnName = tempCds.columnName;
                        // For ids 2 and 4 the added criterion becomes "is" with id 1; any other id
                        // keeps its own condition against null.
                        subCriteria.criteriaName = (tempCds.criteriaID != 2 && tempCds.criteriaID != 4) ? tempCds.criteriaName : "is";
                        subCriteria.criteriaID = (tempCds.criteriaID != 2 && tempCds.criteriaID != 4) ? tempCds.criteriaID : 1;
                        subCriteria.value = JSONObject.NULL;
                        subCriteria.matchType = "or";
                        // Strips the outer quotes and splits on ","; e.g. "a","b" becomes a"," b
                        // after stripping, then the JSON array ["a","b"]. A value holding that
                        // quote-comma-quote sequence would be split too.
                        rawValue = rawValue.substring(1, rawValue.length() - 1);
                        tempCds.value = new JSONArray(rawValue.split("\",\""));
                    }
                }
            }
            // The null criterion goes directly after its source, joined by "or", and subCriteria
            // is reset so it is not attached to a later entry.
            parsedCriterta.add(tempCds);
            if(subCriteria != null) {
                parsedCriterta.add(subCriteria);
                subCriteria = null;
            }
        }
        return parsedCriterta;
    }

    /**
     * Returns a map whose key 1 holds the record array and key 2 the has_more_rows flag. A null
     * row_count turns on the metrics path, where no row count is set.
     */
    public HashMap getResultMap(ArrayList<String> display_cols, String entityName, ArrayList<CriteriaDetails> criteriaDetails, ArrayList<CriteriaDetails> dateCriteriaList, List<OrderDetails> sortCols,ArrayList<String> groupColumn, Integer startIndex, Integer row_count, Long userID) throws Exception {

        criteriaDetails = parseCriteria(criteriaDetails);
        // Custom fields sit under cm_fields for entities whose name starts with cm_, and under
        // udf_fields otherwise; the flattening below uses that holder.
        String udfHolder = entityName.startsWith("cm_") ? "cm_fields" : "udf_fields";
        JSONObject input = new JSONObject();
        JSONArray fieldsRequired = new JSONArray();
        List<String> udfFields = new ArrayList<>();
        for(String display_col : display_cols) {
            if(display_col != null) {
                String[] display = display_col.split("\\.");
                // Only udf_fields paths and dotted columns containing "description" are requested
                // in full. Other dotted columns request just the parent, e.g. "requester.name"
                // asks for "requester".
                if(display.length > 1 && ("udf_fields".equals(display[0]) || display_col.contains("description"))) {
                    if("udf_fields".equals(display[0])) {
                        udfFields.add(display[1]);
                    }
                    fieldsRequired.put(display_col);
                } else {
                    fieldsRequired.put(display[0]);
                }
            }
        }
        // A null startIndex leaves start_index unset, so the API default applies.
        if(startIndex != null) {
            input.put("start_index", startIndex);
        }
        boolean isMetricsAPI = true;
        if(row_count != null) {
            isMetricsAPI = false;
            input.put("row_count", row_count);
        }
        input.put("fields_required", fieldsRequired);
        // Sort entries that are null or whose column id is "-1" are skipped. sort_fields is sent
        // only when at least one entry remains.
        if(sortCols != null) {
            JSONArray sortFields = new JSONArray();
            for(OrderDetails sortCol : sortCols) {
                if(sortCol != null && !"-1".equals(sortCol.getColumnId().toString())) {
                    JSONObject obj = new JSONObject();
                    obj.put("field", sortCol.getColumnId());
                    obj.put("order", sortCol.isAscending() ? "asc" : "desc");
                    sortFields.put(obj);
                }
            }
            if(sortFields.length() > 0) {
                input.put("sort_fields", sortFields);
            }
        }
        if(groupColumn != null && groupColumn.size() > 0) {
            JSONArray groupByCol = new JSONArray();
            for(String gCol : groupColumn) {
                groupByCol.put(gCol);
            }
            input.put("group_by", groupByCol);
        }
        // search_criteria is sent when either list has entries. Date criteria are placed before
        // the other criteria, and each logical_operator links an entry into the chain.
        if(criteriaDetails != null && criteriaDetails.size() > 0 || dateCriteriaList != null && dateCriteriaList.size() > 0) {
            JSONArray searchCriteriaArr = new JSONArray();
            if(dateCriteriaList != null) {
                for(CriteriaDetails dateCriteria : dateCriteriaList) {
                    JSONObject searchCriteria = new JSONObject();
                    searchCriteria.put("field", dateCriteria.columnName);
                    searchCriteria.put("condition", dateCriteria.criteriaName);
                    searchCriteria.put("logical_operator", dateCriteria.matchType);
                    searchCriteria.put("values", dateCriteria.value);
                    searchCriteriaArr.put(searchCriteria);
                }
            }
            if(criteriaDetails != null) {
                for(CriteriaDetails cds : criteriaDetails) {
                    JSONObject searchCriteria = new JSONObject();
                    searchCriteria.put("field", cds.columnName);
                    searchCriteria.put("condition", cds.criteriaName);
                    searchCriteria.put("logical_operator", cds.matchType);
                    searchCriteria.put("values", cds.value);
                    searchCriteriaArr.put(searchCriteria);
                }
            }
            input.put("search_criteria", searchCriteriaArr);
        }
        // The request body is wrapped as list_info by getMergedResponseObject.
        JSONObject responseObj = getMergedResponseObject(input, entityName, userID, isMetricsAPI, row_count);
        JSONObject listInfo = responseObj.getJSONObject("list_info");
        // Records are read from the key named by the entity's plural name; a missing key makes
        // getJSONArray throw.
        JSONArray arr = responseObj.getJSONArray(Entity.getByName(entityName).getPluralName());
        // Flattening runs only when at least one udf_fields column was requested.
        if(udfFields != null && udfFields.size() > 0) {
            String key = "", value = "";
            StringBuilder tmpValue;
            // Each record's holder is rewritten in a copy, and the copy replaces the original, so
            // the keys being iterated are not changed mid-loop.
            for(Object jObj : arr) {
                JSONObject temp = null, udfObject = null, modifiedUDFObject = null;
                JSONArray tempArray = null;
                if(((JSONObject) jObj).has(udfHolder)) {
                    udfObject = ((JSONObject) jObj).getJSONObject(udfHolder);
                    modifiedUDFObject = new JSONObject(udfObject.toString());
                }
                if(udfObject == null) {
                    continue;
                }
                Iterator<String> keys = udfObject.keys();
                while(keys.hasNext()) {
                    key = keys.next();
                    // A lookup object carrying "name" is replaced by that name string; objects
                    // without it are left as they are.
                    if(udfObject.get(key) instanceof JSONObject) {
                        temp = udfObject.getJSONObject(key);
                        if(temp != null && !"".equals(temp) && temp.has("name")) {
                            value = temp.getString("name");
                            modifiedUDFObject.remove(key);
                            modifiedUDFObject.put(key, value);
                        }
                    }
                    // An array of lookup objects becomes their names joined by ";"; e.g.
                    // [{"name":"A"},{"name":"B"}] gives "A;B". Empty arrays stay untouched, and
                    // each element must be an object with "name".
                    if(udfObject.get(key) instanceof JSONArray) {
                        tmpValue = new StringBuilder();
                        tempArray = udfObject.getJSONArray(key);
                        if(tempArray != null && tempArray.length() > 0) {
                            for(Object arrayObject : tempArray) {
                                tmpValue.append(((JSONObject) arrayObject).getString("name")).append(";");
                            }
                            value = tmpValue.substring(0, tmpValue.length() - 1);
                            modifiedUDFObject.remove(key);
                            modifiedUDFObject.put(key, value);
                        }
                    }
                }
                ((JSONObject) jObj).remove(udfHolder);
                ((JSONObject) jObj).put(udfHolder, modifiedUDFObject);
            }
        }
        // getBoolean throws if list_info has no has_more_rows.
        boolean hasMoreRows = listInfo.getBoolean("has_more_rows");

        HashMap result = new HashMap();
        result.put(1, arr);
        result.put(2, hasMoreRows);
        return result;
    }

    /**
     * Resolves the entity by name and sends listInfoObj, which holds a list_info object, to the
     * list API with the entity's path and plural name. It returns the GET result JSON.
     */
    public JSONObject getAPIResponseObject(String subModuleName, JSONObject listInfoObj, Long userID, boolean isMetricsAPI, int row_count) throws Exception {

        Entity entity = Entity.getByName(subModuleName);
        URIParseResult uri = new URIParseResult();
        uri.entity = entity;
        // A ListInfo and InputData are built from the same list_info. On the non-metrics path the
        // row count is set on them.
        ListInfo listinfo = new ListInfo((JSONObject)listInfoObj.get("list_info"));
        InputData inputData = new InputData(entity, listinfo);
        ListInfo listInfo = inputData.listInfoObj;
        if(!isMetricsAPI) {
            listInfo.setRowCount(row_count);
        }
        logger.log(Level.FINE, "API Report :: input_data for API request: {0}", listInfoObj);
        // The call uses listInfoObj as passed, so the fields, criteria and paging already in it
        // reach the API.
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), listInfoObj, null, entity.getPath(), entity.getPluralName(), null, false, false, null, null, null, false, true);
        JSONObject toReturn = apiRequest.er.getResultJSON(EntityOperation.GET);
        return toReturn;
    }

    /**
     * Wraps the input under list_info and fetches the response. mergeJSON runs only when the local
     * listInfoMap has entries.
     */
    public JSONObject getMergedResponseObject(JSONObject input, String entityName, Long userID, boolean isMetricsAPI, Integer row_count) throws Exception {
        // A null userID is replaced by the current user from ServiceDeskUtil.
        if(userID == null) {
            userID = ServiceDeskUtil.getInstance().getUserId();
        }
        HashMap<String, JSONArray> listInfoMap = new HashMap();
        JSONObject listInfoObj = new JSONObject();
        listInfoObj.put("list_info", input);
        // row count is only applied for non-metrics requests, so a missing value is passed as 0
        JSONObject result = getAPIResponseObject(entityName, listInfoObj, userID, isMetricsAPI, row_count != null ? row_count : 0);
        if(listInfoMap.size() > 0) {
            result = mergeJSON(entityName, result, listInfoMap);
        }
        return result;
    }

    /**
     * Returns the parent response object it was given.
     */
    public JSONObject mergeJSON(String entityName, JSONObject parent, HashMap<String, JSONArray> map) {
        JSONArray parentJSON = parent.getJSONArray(Entity.getByName(entityName).getPluralName());
        // Indexes the parent records by their "id"; a record without a numeric id makes getLong
        // throw.
        HashMap<Long, JSONObject> parentMap = new HashMap();
        JSONObject json;
        for(Object obj : parentJSON) {
            json = (JSONObject) obj;
            parentMap.put(json.getLong("id"), json);
        }

        JSONArray array;
        for (String subEntity : map.keySet()) {
            array = (JSONArray) map.get(subEntity);
        }

        return parent;
    }

    /**
     * Reads one column from a record along one of three paths: custom-field holder, group type, or
     * plain/lookup column. It then converts the raw value by DATA_TYPE, and returns null for JSON
     * null, a missing lookup holder, or an unlisted type.
     */
    public Object getFieldValue(ColumnData cData, JSONObject resultJson, boolean forChartResult, String dateFormat) throws Exception {
        JSONObject json = resultJson;
        Object resultValue = null;
        String fieldType = cData.DATA_TYPE;
        Object val = null;
        // Custom-field columns live under udf_holder. For chart dates the value is read from a
        // flat key such as "udf_fields.COLUMN_NAME", with ":" plus dateFormat appended when a
        // format is given.
        if(cData.udf_holder != null) {
            // These direct get calls throw JSONException when the key is absent.
            if(forChartResult && "java.util.Date".equalsIgnoreCase(fieldType)) {
                if(dateFormat == null) {
                    resultValue = json.get(cData.udf_holder + "." + cData.COLUMN_NAME);
                } else {
                    resultValue = json.get(cData.udf_holder + "." + cData.COLUMN_NAME + ":" + dateFormat);
                }
            } else if(json.has(cData.udf_holder.toString())) {
                JSONObject udfObj = json.getJSONObject(cData.udf_holder.toString());
                // A plain custom field is read by COLUMN_NAME. A lookup or partial field goes
                // through the object under partial_field_holder, and a null holder value yields
                // null.
                if(cData.lookup_entity == null && !cData.is_partial_field) {
                    String dataType = cData.DATA_TYPE;
                    if("java.util.Date".equalsIgnoreCase(dataType) && forChartResult) {
                        if(dateFormat == null) {
                            resultValue = udfObj.get(cData.COLUMN_NAME);
                        } else {
                            resultValue = udfObj.get(cData.COLUMN_NAME + ":" + dateFormat);
                        }
                    } else {
                        resultValue = udfObj.get(cData.COLUMN_NAME);
                    }
                } else if(udfObj.has(cData.partial_field_holder) && !udfObj.isNull(cData.partial_field_holder)) {
                    JSONObject lookupObject = udfObj.getJSONObject(cData.partial_field_holder);
                    // A partial field reads COLUMN_NAME from the lookup object; a full lookup
                    // reads lookup_entity_attribute instead.
                    resultValue = cData.is_partial_field ? lookupObject.get(cData.COLUMN_NAME) : lookupObject.get(cData.lookup_entity_attribute);
                }
            }
        } else if("group".equals(cData.client_meta_info_type)) { // handling group type to display additional info
            // Group columns return the display_value of the object stored under COLUMN_ID.
            resultValue = resultJson.getJSONObject(cData.COLUMN_ID).getString("display_value");
        } else {

            // When group_holder is set, the column is read from that nested object instead of the
            // record itself.
            if(cData.group_holder != null) {
                json = resultJson.getJSONObject(cData.group_holder.toString());
            }

            // Outside custom fields, plain columns are keyed by COLUMN_ID, not COLUMN_NAME. Chart
            // dates use the same ":"-plus-format suffix.
            if(cData.lookup_entity == null && !cData.is_partial_field) {
                String dataType = cData.DATA_TYPE;
                if("java.util.Date".equalsIgnoreCase(dataType) && forChartResult) {
                    if(dateFormat == null) {
                        resultValue = json.get(cData.COLUMN_ID);
                    } else {
                        resultValue = json.get(cData.COLUMN_ID + ":" + dateFormat);
                    }
                } else {
                    resultValue = json.get(cData.COLUMN_ID);
                }
            } else if(json.has(cData.partial_field_holder) && !json.isNull(cData.partial_field_holder)) {
                JSONObject lookupObject = json.getJSONObject(cData.partial_field_holder);
                resultValue = cData.is_partial_field ? lookupObject.get(cData.COLUMN_NAME) : lookupObject.get(cData.lookup_entity_attribute);
            }
        }

        // JSONObject.NULL is checked separately from Java null because JSON nulls come back as
        // that sentinel.
        if(resultValue != null && resultValue != JSONObject.NULL) {
            // Memory fields must arrive as numeric strings. The value is passed to
            // ReportUtil.convert before the type-specific handling below.
            if("memory_field".equalsIgnoreCase(cData.display_conversion_type)) {
                long lngValue = Long.parseLong((String) resultValue);
                resultValue = ReportUtil.convert(lngValue);
            }

            // Time-difference values are objects whose numeric "value" is returned, whatever
            // DATA_TYPE says.
            if("timediff".equalsIgnoreCase(cData.client_meta_info_type)) {
                val = ((JSONObject) resultValue).getLong("value");

            } else if("java.lang.String".equalsIgnoreCase(fieldType) || "javax.lang.Text".equalsIgnoreCase(fieldType)) {

                // String arrays are joined with "," and no trailing comma; e.g. ["x","y"] gives
                // "x,y".
                if(resultValue instanceof JSONArray) {
                    StringBuilder arrVal = new StringBuilder();
                    JSONArray jsonArr = (JSONArray) resultValue;
                    int jsonArrLength = jsonArr.length();
                    for(int i = 0; i < jsonArrLength; i++) {
                        if(i == (jsonArr.length() - 1)) {
                            arrVal.append(jsonArr.getString(i));
                        } else {
                            arrVal.append(jsonArr.getString(i)).append(",");
                        }
                    }
                    val = arrVal.toString();
                } else {
                    val = resultValue;
                    if(val != null) {
                        val = ReportUtil.getInstance().revertSpecialCharacters(val.toString());
                        val = StringUtil.getInstance().replaceVulnarableChar(val.toString());
                        // A limit of 0 means no truncation. E.g. with limit 5, "abcdefg" becomes
                        // "abcde...".
                        int maxChars = ReportStabilityUtil.getInstance().getDescCharactersSizeLimit();
                        if(maxChars != 0 && val.toString().length() > maxChars) {
                            val = val.toString().substring(0, maxChars) + "...";
                        }
                    }
                }
            } else if("java.util.Date".equalsIgnoreCase(fieldType)) {
                // Chart results keep the raw date value, which may be a formatted string. Tabular
                // results take the epoch "value" from the date object.
                if(forChartResult) {
                    val = resultValue;
                } else {
                    val = ((JSONObject) resultValue).getLong("value");
                }

            } else if("java.lang.Long".equalsIgnoreCase(fieldType)) {
                // Long, Double and Integer types expect the API to return the number as a String;
                // any other JSON type fails the cast.
                val = Long.valueOf((String) resultValue);
            } else if("java.lang.Double".equalsIgnoreCase(fieldType)) {
                val = Double.valueOf((String) resultValue);
            } else if("java.lang.Integer".equalsIgnoreCase(fieldType)) {
                val = Integer.parseInt((String) resultValue);
            } else if("java.lang.Boolean".equalsIgnoreCase(fieldType)) {
                val = resultValue;
            }
        }
        return val;
    }

    /**
     * Null elements are skipped without leaving gaps, so the unused slots at the end stay null;
     * e.g. {"a", null, "b"} gives {"a", "b", null}. A null array returns null.
     */
    public String[] convertToStringArray(Object[] arr) {
        if(arr != null) {
            String[] strArr = new String[arr.length];
            int index = 0;
            for(Object ele : arr) {
                if(ele != null) {
                    strArr[index++] = ele.toString();
                }
            }
            return strArr;
        }
        return null;
    }

    /**
     * Null, empty string and "-1" all mean no column selected.
     */
    public boolean isValidColumnId(Object id) {
        if((id != null) && !"".equals(id)) {
            return !"-1".equalsIgnoreCase(id.toString());
        }
        return false;
    }

    /**
     * Any column with a non-empty href is reported as "lookup". The field must exist in the
     * entity's column details, or cData is null and the href check throws.
     */
    public String fieldTypeForReport(String entityName, String fieldName) throws Exception {
        ColumnData cData = (ColumnData) APIReportConfig.getInstance().getColumnDetailsHash(entityName).get(fieldName);
        if((cData.href != null) && (cData.href.length() > 0)) {
            return "lookup";
        }
        String fieldType = cData.DATA_TYPE;
        return fieldType;
    }

    /**
     * Maps a lookup holder name back to the column id of the full, non-partial lookup column. The
     * match is either the bare holder, or the holder prefixed by its udf_holder and "."; e.g.
     * udf_holder "u" and holder "h" match "u.h".
     */
    public String getQualifiedFieldName(String entityName, String fieldName) {
        try{
            HashMap<String, ColumnData> columnDetails = APIReportConfig.getInstance().getColumnDetailsHash(entityName);
            for(Map.Entry<String, ColumnData> item : columnDetails.entrySet()) {
                ColumnData cdata = item.getValue();
                if(cdata.lookup_entity != null && cdata.partial_field_holder != null && !cdata.is_partial_field){
                    if(cdata.partial_field_holder.equals(fieldName)){
                        return cdata.COLUMN_ID;
                    }else if(cdata.udf_holder != null){
                        String _name = cdata.udf_holder + "." + cdata.partial_field_holder;
                        if(_name.equals(fieldName)){
                            return cdata.COLUMN_ID;
                        }
                    }
                }
            }
            // Unmatched names, and any exception while reading column details, return the input
            // unchanged.
            return fieldName;
        }catch(Exception e) {
            return fieldName;
        }
    }

    /**
     * Both branches return insertion-ordered maps, so summary columns keep their configured order.
     * Keys are Long module column ids on the non-API path and String API column ids on the API
     * path.
     */
    public HashMap getSummaryColumnsAsMap(String[] dispCols, Long moduleId, Locale locale, boolean isAPISupported) throws Exception {
        if(!isAPISupported) {
            HashMap<Long, String> mapToRet = new LinkedHashMap<Long, String>();
            Iterator rows = MatrixReportConfig.getInstance().getSummaryColumns(dispCols, moduleId, locale);
            Row r;
            while((rows != null) && (rows.hasNext())) {
                r = (Row) rows.next();
                // Takes the Long in column 1 as key and the String in column 5 as label of each
                // summary row.
                mapToRet.put(r.getLong(1), r.getString(5));
            }
            return mapToRet;
        } else {
            HashMap<String, String> mapToRet = new LinkedHashMap<String, String>();
            // The module is resolved to its API entity name first; an unsupported module passes
            // null as the entity name.
            ArrayList<ColumnData> summaryCols = APIMatrixReportConfig.getInstance().getSummaryColumn(APIReportUtil.getInstance().getReportEntityName(moduleId), dispCols);
            for(ColumnData summaryCol : summaryCols) {
                mapToRet.put(summaryCol.COLUMN_ID, summaryCol.DISPLAY_NAME);
            }
            return mapToRet;
        }
    }

    /**
     * Builds the API id from a type-specific prefix and the alias id; e.g. "Pick List" with "12"
     * gives "udf_pick_12". Radio shares the pick prefix, and CheckBox shares the multiselect
     * prefix.
     */
    public String getUdfAPIId(String columnAliasId, String fieldType) throws Exception {
        String id = null;
        if("Single Line".equals(fieldType)) {
            id = "udf_sline_" + columnAliasId;
        } else if("Multi Line".equals(fieldType)) {
            id = "udf_mline_" + columnAliasId;
        } else if("Pick List".equals(fieldType) || "Radio".equals(fieldType)) {
            id = "udf_pick_" + columnAliasId;
        } else if("Date/Time".equals(fieldType) || "Date/Time Field".equals(fieldType)) {
            id = "udf_date_" + columnAliasId;
        } else if("Numeric".equals(fieldType) || "Numeric Field".equals(fieldType)) {
            id = "udf_long_" + columnAliasId;
        } else if("Decimal".equals(fieldType) || "Decimal Field".equals(fieldType)) {
            id = "udf_decimal_" + columnAliasId;
        } else if("MultiSelect".equals(fieldType) || "CheckBox".equals(fieldType)) {
            id = "udf_multiselect_" + columnAliasId;
        } else {
            // Any field type not listed above throws, so new custom-field types must be added here
            // before they can be used.
            throw new Exception("Given Field Type : " + fieldType + " should be handled");
        }
        return id;
    }

}
