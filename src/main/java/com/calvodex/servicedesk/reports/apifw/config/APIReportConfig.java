/*
 * Holds the settings of one API-based custom report (identity, owner, entity, date filter and
 * criteria) and builds them from a saved report, from a JSON snapshot posted back as the
 * previousConfig parameter, or from form input. A shared instance, created on first use, acts as a
 * factory. The getAPIReportConfig overloads pick a tabular or matrix subclass by type id, fill it,
 * and store it in MDHThreadLocal under REPORT_CONFIG so later code in the same thread can read it
 * back. getAsJSONObject and parseJsonString are the two halves of the snapshot round trip and must
 * use the same keys. Column metadata comes from the entity's metainfo API call; it is turned into
 * ColumnData keyed by column id, sorted by display name, and used for the grouping, summary, date
 * and criteria lookups.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIReportConfig {

	/**
	 * Shared by all instances; every column id check and every entity name lookup below goes
	 * through it.
	 */
	protected static APIReportUtil apiReportUtil				= APIReportUtil.getInstance();
	private final Logger logger									= Logger.getLogger(APIReportConfig.class.getName());
	
	/**
	 * Reached through the getAPIReportConfig(int) factory path; it stores only the type id, and
	 * every other field keeps its default.
	 */
	APIReportConfig(long reportType) {
		this.reportTypeId = reportType;
	}
	
	private static APIReportConfig apiReportConfig				= null;
	
	protected APIReportConfig()
	{
		
	}
	/**
	 * The instance is created on the first call and returned on every later one. It serves as the
	 * factory entry point, while each report's own state lives in the instances it hands out.
	 */
	public static APIReportConfig getInstance() {
		if (apiReportConfig == null) {
			apiReportConfig = new APIReportConfig();
		}
		return apiReportConfig;
	}
	
	public static HashMap<String, JSONObject> entityFieldConfig	= new HashMap<>();
	
	/**
	 * 1 - Tabular Report, 3 and 4 - Matrix Report
	 */
	protected long reportTypeId;
	public Long getReportTypeId() {
		return reportTypeId;
	}

	public void setReportTypeId(long reportTypeId) {
		this.reportTypeId = reportTypeId;
	}

	private Long reportId						= null;
	/**
	 * Treats -1 the same as unset, because parseJsonString defaults a missing reportId to -1; a
	 * stored -1 gives null and a stored 42 gives 42.
	 */
	public Long getReportId() {
		if(reportId != null && reportId != -1) {
			return reportId;
		}
		return null;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	private Long moduleId						= null;
	public Long getModuleId() {
		return moduleId;
	}

	public void setModuleId(Long moduleId) {
		this.moduleId = moduleId;
	}

	private Long folderId							= null;
	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}
	public Long getFolderId() {
		return folderId;
	}
	
	private String reportName						= null;
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	/**
	 * Looks the stored value up as a resource bundle key and writes the result back into the
	 * field. When the lookup fails the stored text is kept, and a missing name becomes Untitled.
	 */
	public String getReportName() {
		try {
			reportName					= reportName!=null ? SDResourceBundle.getDefaultLocaleResourceBundle().getString(reportName) : "Untitled";
		}
		catch (Exception e) {
			reportName					= reportName!=null ? reportName : "Untitled";
		}
		return reportName;
	}
	private String reportDesc										= null;

	public void setReportDesc(String reportDesc) {
		this.reportDesc = reportDesc;
	}

	public String getReportDesc() {
		return reportDesc;
	}
	
	private String reportTitle						= null;
	public void setReportTitle(String reportTitle) {
		this.reportTitle = reportTitle;
	}
	public String getReportTitle() {
		return getReportTitle(false);
	}
	/**
	 * A title that is unset or literally Untitled falls back to the report name; any other title
	 * is treated as a bundle key, with the raw text as fallback. forSavingReport only decides
	 * whether, under an MSP license, the title is also passed to the MSP helper together with the
	 * site and account filters.
	 */
	public String getReportTitle(boolean forSavingReport) {
		String returnValue;
		if (reportTitle != null && !"Untitled".equals(reportTitle)) {
			try {
				returnValue			= SDResourceBundle.getDefaultLocaleResourceBundle().getString(reportTitle);
			}
			catch (Exception e) {
				returnValue			= reportTitle;
			}
		}
		else {
			returnValue				= getReportName();
		}
		if ( ServiceDeskUtil.isMSPLicense() && !forSavingReport ) {
			MSPFactory.getMSPDeskUtil().handleAccountSiteFilterInReportTitle(returnValue, filterSiteID, filterAccountID);
		}
		return returnValue;
	}
	
	private String reportType						= null;
	/**
	 * Defaults lazily to Tabular Reports, which getReportTypeID maps back to 1.
	 */
	public String getReportType() {
	    if(reportType == null) {
	    	reportType								= "Tabular Reports";
	    }
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	/**
	 * Starts true for new configs, but parseJsonString sets it through optBoolean, so a snapshot
	 * without isPublic yields false.
	 */
	private boolean isPublic						= true;
	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	private Long ownerId							= null;
	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * True for a report that is being built; getAPIReportConfig(Long) clears it after loading a
	 * saved report, and setReportDetails sets it again whenever form input is applied.
	 */
	private boolean freshReport						= true;		
	public boolean isFreshReport() {
		return freshReport;
	}

	public void setFreshReport(boolean freshReport) {
		this.freshReport = freshReport;
	}

	/**
	 * Filled from the stored criteria of a saved report, from the criteriaJSON request parameter,
	 * or from a snapshot; getAsJSONObject skips null entries and entries whose column id fails
	 * validation.
	 */
	private ArrayList<CriteriaDetails> criteriaList 				= null;
	public ArrayList<CriteriaDetails> getCriteriaList() {
		return criteriaList;
	}

	public void setCriteriaList(ArrayList<CriteriaDetails> criteriaList) {
		this.criteriaList = criteriaList;
	}
	
	private String entityName										= null;
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	/**
	 * Copied from CHART_ID of the stored report row by setReportInformation.
	 */
	private Long chartId											= null;

	public Long getChartId() {
		return chartId;
	}

	public void setChartId(Long chartId) {
		this.chartId = chartId;
	}
	
	/**
	 * showDisplayColumns stores the entity's full column list here.
	 */
	private ArrayList columnData									= null;
	public void setColumnData(ArrayList list)
	{
		columnData													= list;
	}
	
	public ArrayList getColumnData()
	{
		return columnData;
	}
	private boolean summaryOnly										= false;
	
	public void setSummaryOnly(boolean summaryOnly) {
		this.summaryOnly = summaryOnly;
	}
	
	public boolean getSummaryOnly()
	{
		return summaryOnly;
	}
	
	/**
	 * Stays at one page until a caller sets another count.
	 */
	private int totalNoOfPages										= 1;			
	public int getNumberOfPages()
	{
		return totalNoOfPages;
	}
	
	public void setNumberOfPages(int page)
	{
		totalNoOfPages											= page;
	}

	protected String[] displayColumns					= null;

	public void setDisplayColumns(String[] displayColumns) {
		this.displayColumns = displayColumns;
	}

	public String[] getDisplayColumns() {
		return displayColumns;
	}
	
	// date filter
	protected String dateFilterColumn									= null;

	public void setDateFilterColumn(String dateFilterColumn) {
		this.dateFilterColumn = dateFilterColumn;
	}

	public String getDateFilterColumn() {
		return dateFilterColumn;
	}
	
	/**
	 * Holds the kind of date filter; showCustomFilterPage treats predefined as using
	 * dateFilterType and any other value as using the from and to dates.
	 */
	protected String preDateFilterType 									= null;
    protected int dateFilterType;
	
	public void setPreDateFilterType(String preDateFilterType) {
		this.preDateFilterType = preDateFilterType;
	}

	public String getPreDateFilterType() {
		return preDateFilterType;
	}

	public void setDateFilterType(int dateFilterType) {
		this.dateFilterType = dateFilterType;
	}

	public int getDateFilterType() {
		return dateFilterType;
	}
	protected String preFromDate        								= null;

	public void setPreFromDate(String preFromDate) {
		this.preFromDate = preFromDate;
	}

	public String getPreFromDate() {
		return preFromDate;
	}
	protected String preToDate          								= null;

	public void setPreToDate(String preToDate) {
		this.preToDate = preToDate;
	}

	public String getPreToDate() {
		return preToDate;
	}
	protected String filterSiteID       								= null;

	public void setFilterSiteID(String filterSiteID) {
		this.filterSiteID = filterSiteID;
	}

	public String getFilterSiteID() {
		return filterSiteID;
	}	

	protected String filterAccountID    								= null;
	public void setFilterAccountID(String filterAccountID) {
		this.filterAccountID = filterAccountID;
	}
	
	public String getFilterAccountID() {
		return filterAccountID;
	}
	
	
	/**
	 * Both checks read the numeric type id, not the reportType label. 1 is tabular and 3 or 4 is
	 * matrix; any other value, including the 0 left by a snapshot without reportTypeId, is
	 * neither.
	 */
	public boolean isTabularReport()
	{
		return reportTypeId == 1;
	}
	
	public boolean isMatrixReport()
	{
		return  reportTypeId == 3 || reportTypeId == 4;
	}
	
	/**
	 * Kept as text, so each getChartData call parses a new JSONObject; changes a caller makes to
	 * the returned object are not stored back.
	 */
	private String chartData    								= null;
	public JSONObject getChartData() {
		return chartData != null ? new JSONObject(chartData) : null;
	}

	public void setChartData(JSONObject chartData) {
		this.chartData = chartData.toString();
	}

	/**
	 * Stores the config under the REPORT_CONFIG key, which the no-argument getAPIReportConfig
	 * reads back. Each builder below calls this last, so the stored config is the latest one built
	 * in this thread.
	 */
	public void setReportConfig(APIReportConfig rc) {
		MDHThreadLocal.setAdditionalInfo("REPORT_CONFIG", rc);
	}
	
	public APIReportConfig getAPIReportConfig() {
		return (APIReportConfig) MDHThreadLocal.getAdditionalInfo("REPORT_CONFIG");
	}
	
	/**
	 * Treats both null and the text null as absent, so a missing request parameter or a JSON null
	 * yields null; 42 gives 42L, and non-numeric text throws NumberFormatException.
	 */
	protected Long parseLong(Object obj) {
		if(obj != null && !"null".equals(obj.toString())) {
			return Long.parseLong(obj.toString());
		}
		return null;
	}
	private String getPreviousConfig(HttpServletRequest req)
	{
		if(req != null) {
			return req.getParameter("previousConfig");
		}
		return null;
	}
	
	/**
	 * Serialises the config held in MDHThreadLocal into the previousConfig request attribute, the
	 * same name getPreviousConfig reads as a parameter; nothing is set when no config is held.
	 */
	public void setPreviousConfig(HttpServletRequest req) throws Exception
	{
		APIReportConfig rc  = getAPIReportConfig();
		if(rc != null) {
			String pc = rc.getAsStr();
			req.setAttribute("previousConfig", pc);
		}
	}
	
	public String getAsStr() throws JSONException {
		return getAsJSONObject().toString();
	}
	
	/**
	 * Null values are left out rather than written as JSON null. Long values become strings, so
	 * reportId 42 is written as "42", which parseJsonString's optLong reads back as a number.
	 * Primitive longs arrive boxed as Long and are converted too, while int and boolean values
	 * stay JSON numbers and booleans.
	 */
	protected void putInObject(JSONObject rc , String key, Object obj) throws JSONException {
		if(obj != null) {
			if(obj instanceof Long) {
				obj = obj.toString();
			}
			rc.put(key, obj);
		}
	}
	
	/**
	 * Builds the snapshot that parseJsonString reads back, so keys must match on both sides.
	 * displayReportName holds the localised name for display only and is not read back.
	 */
	protected JSONObject getAsJSONObject() throws JSONException {
		JSONObject reportConfig     				= new JSONObject();
		putInObject(reportConfig, "reportId", reportId);
		putInObject(reportConfig, "moduleId", moduleId);
		putInObject(reportConfig, "folderId", folderId);
		putInObject(reportConfig, "reportName", reportName);
		putInObject(reportConfig, "reportTitle", reportTitle);
		putInObject(reportConfig, "reportDesc", reportDesc);
		putInObject(reportConfig, "reportType", reportType);
		putInObject(reportConfig, "reportTypeId", reportTypeId);
		putInObject(reportConfig, "freshReport", freshReport);
		putInObject(reportConfig, "displayReportName", getReportName());
		putInObject(reportConfig, "isPublic", isPublic);
		putInObject(reportConfig, "ownerId", ownerId);
		putInObject(reportConfig, "entity", getEntityName());
		
		// The date filter block is written only when the column id passes validation, so an unset
		// or invalid column drops all five date settings from the snapshot.
		if (apiReportUtil.isValidColumnId(dateFilterColumn))
		{
			JSONObject dt = new JSONObject();
			putInObject(dt, "dateFilterColumn", dateFilterColumn);
			putInObject(dt, "preDateFilterType", preDateFilterType);
			putInObject(dt, "dateFilterType", dateFilterType);
			putInObject(dt, "preFromDate", preFromDate);
			putInObject(dt, "preToDate", preToDate);
			putInObject(reportConfig, "datefilter", dt);
		}
		

		if(criteriaList != null && criteriaList.size() > 0) {
			JSONArray arr = new JSONArray();
			for (CriteriaDetails cd : criteriaList) {
				if(cd != null && apiReportUtil.isValidColumnId(cd.columnName)) {
					JSONObject criObj = new JSONObject();
					putInObject(criObj, "logical_operator", cd.matchType);
					// values is rebuilt from the text of the stored value, so that value must be
					// JSON array text such as ["open"]. A null value is written as JSON null,
					// which parseJsonString turns back into an empty array.
					Object value = cd.value == null ? JSONObject.NULL : (new JSONArray(cd.value.toString()));
					putInObject(criObj, "values", value);
					putInObject(criObj, "field", cd.columnName);
					putInObject(criObj, "criteriaId", cd.criteriaID);
					putInObject(criObj, "condition", cd.criteriaName);
					arr.put(criObj);
				}
			}
			reportConfig.put("criteriaJSON", arr);
		}
		return reportConfig;
	}

	/**
	 * Factory by numeric type: 1 gives the tabular subclass, 3 or 4 gives the matrix subclass, and
	 * any other number, such as 2 or 0, throws.
	 */
	public APIReportConfig getAPIReportConfig(int reportTypeId) throws Exception
	{
		if(reportTypeId == 1) {
			return new APITabularReportConfig(reportTypeId);
		}
		else if(reportTypeId == 3 || reportTypeId == 4) {
			return new APIMatrixReportConfig(reportTypeId);
		}
		throw new Exception("UnSupported Report Type");
	}

	/**
	 * Missing keys fall back to org.json defaults. reportId becomes -1, which getReportId reads as
	 * unset; moduleId, folderId, ownerId and reportTypeId become 0; isPublic becomes false; the
	 * text fields become null. freshReport keeps its current value when the key is absent.
	 */
	protected void parseJsonString(JSONObject rc ) throws JSONException
	{
		this.reportId				         = rc.optLong("reportId",-1);
		this.moduleId  				         = rc.optLong("moduleId");
		this.folderId  								= rc.optLong("folderId");
		this.reportName 								= rc.optString("reportName",null);
		this.reportDesc 								= rc.optString("reportDesc",null);
		this.reportTitle 							= rc.optString("reportTitle",null);
		this.reportType 							= rc.optString("reportType",null);
		this.reportTypeId 							= rc.optLong("reportTypeId");
		this.isPublic 				         = rc.optBoolean("isPublic");
		this.ownerId 				         = rc.optLong("ownerId");
		
		if (rc.has("freshReport"))
		{
			this.freshReport 			         = rc.getBoolean("freshReport");
		}
		
		// A datefilter object always overwrites the column, and a missing dateFilterColumn becomes
		// an empty string rather than null.
		if(rc.has("datefilter"))
		{
			JSONObject df = rc.getJSONObject("datefilter");
			this.dateFilterColumn 						= df.optString("dateFilterColumn");
			this.preDateFilterType 						= df.optString("preDateFilterType", null);
			this.dateFilterType 						= df.optInt("dateFilterType");
			this.preFromDate 							= df.optString("preFromDate", null);
			this.preToDate 								= df.optString("preToDate",null);
		}
		
		if(rc.has("criteriaJSON")) {
			
			JSONArray arr 			         = rc.getJSONArray("criteriaJSON");
			// A criteriaJSON key replaces any existing list, even when the array is empty; without
			// the key the list is left untouched.
			this.criteriaList 	         	 = new ArrayList<>(arr.length());

    			int arrayLength 	             = arr.length();
    			for (int i = 0; i < arrayLength; i++) {
    				JSONObject criObj 	         = arr.optJSONObject(i);

    				CriteriaDetails cd  		 	 = new CriteriaDetails();
    				cd.matchType 						  = criObj.optString("logical_operator");
    				// optString returns the JSON text of an array, which is parsed again here, and
    				// a missing or null entry yields []. criteriaId falls back to 0 when absent.
    				cd.value 							  = new JSONArray(criObj.optString("values", "[]"));
    				cd.columnName 						  = criObj.optString("field");
    				cd.criteriaName 					= criObj.optString("condition");
    				cd.criteriaID 						= criObj.optInt("criteriaId");

					this.criteriaList.add(cd);
    			}
		}
		
	}
	
	/**
	 * The column id is first qualified for the entity and then looked up in a freshly built column
	 * map; an id that is not in the map throws instead of returning null.
	 */
	public String getDisplayName(String column_id, String entityName) throws Exception
	{
		column_id = apiReportUtil.getQualifiedFieldName(entityName,column_id);

		LinkedHashMap<String, ColumnData> result = getColumnDetailsHash(entityName);
		if(result.get(column_id) != null)
		{
			return result.get(column_id).DISPLAY_NAME;
		}
		else
		{
			throw new Exception("Column id : " + column_id + " Not found");
		}
	}
	
	
	
	/**
	 * Reads the stored report row, picks the subclass from REPORTTYPE_ID and copies the row into
	 * it, resolving the entity name from the module id. The date filter and criteria are not
	 * loaded here; getAPIReportConfig(Long) loads them. The config is put in MDHThreadLocal before
	 * it is returned, and an unknown report id is logged and throws.
	 */
	public APIReportConfig setReportInformation(Long reportId) throws Exception
	{	
		HashMap<String, Object> hash = APIReportData.getInstance().getReportInformation(reportId);
		
		if (hash != null)
		{
			long reportTypeId			 = Long.parseLong(hash.get("REPORTTYPE_ID").toString());
			APIReportConfig rc                          = APIReportConfig.getInstance().getAPIReportConfig((int) reportTypeId);
			rc.reportId 				 = (Long)hash.get("REPORTID");
			rc.reportName 				 = hash.get("REPORT_NAME").toString();
			rc.reportDesc 				 = hash.get("REPORT_DESC").toString();
			rc.moduleId   				 = (Long)hash.get("MODULE_ID");
			rc.entityName 				 = apiReportUtil.getReportEntityName(rc.moduleId);
			rc.folderId   				 = (Long)hash.get("FOLDER_ID");
			rc.reportTypeId 			 = reportTypeId;
			rc.isPublic   				 = Boolean.parseBoolean(hash.get("IS_PUBLIC").toString());
			rc.ownerId    				 = Long.parseLong(hash.get("OWNERID").toString());
			rc.reportTitle  			 = hash.get("REPORT_TITLE").toString();
			rc.chartId 					 = (Long) hash.get("CHART_ID");
			setReportConfig(rc);
			return rc;
		}
		logger.log(Level.SEVERE, "API Report :: Report Id : {0} is not present", reportId);
		throw new Exception("REPORT NOT PRESENT");
	}
	
	/**
	 * Needs reportId and entityName already set, which is why it runs only after
	 * setReportInformation. It lets the data layer fill the date filter fields, then replaces the
	 * criteria list with the stored criteria.
	 */
	void fetchAllData() throws Exception
	{
		APIReportData reportData					 = APIReportData.getInstance();
		reportData.setDateFilterData(reportId , this);
		this.setCriteriaList(reportData.getCriteriaFrom(reportId , this.getEntityName()));
	}
	
	/**
	 * Loads a saved report in full: the row fields, then the date filter and criteria, then marks
	 * it as not fresh. The object setReportInformation already stored is stored again once loading
	 * is complete.
	 */
	public APIReportConfig getAPIReportConfig(Long reportId) throws Exception
	{		
		APIReportConfig rc                            = setReportInformation(reportId);
		rc.fetchAllData();
		rc.setFreshReport(false);
		setReportConfig(rc);
		return rc;
	}
	
	/**
	 * Only the exact label Matrix Reports maps to 3. Tabular Reports, null and any other label all
	 * map to 1, so a label never produces type 4.
	 */
	public int getReportTypeID(String reportType)
	{
	    if("Tabular Reports".equals(reportType))
	    {
	    	return 1;
	    }
	    else if ("Matrix Reports".equals(reportType))
	    {
	    	return 3;
	    }		
	    return 1;
	}
	
	/**
	 * Rejects null, empty text and the placeholder Untitled, so a form that keeps the default name
	 * does not overwrite a stored one.
	 */
	private boolean isValidString(String str)
	{
		return (str != null && str.length() > 0 && !str.equals("Untitled") );
	}
	
	/**
	 * Returns an empty list when the parameter is absent or empty, so callers always get a list.
	 * Each entry must have field, condition and logical_operator or getString throws; values is
	 * optional and stays null when it is not an array.
	 */
	public  ArrayList<CriteriaDetails> parseCriteriaColumns(HttpServletRequest req) throws Exception 
	{
		ArrayList<CriteriaDetails> criteriaList           = new ArrayList<>();
		if(req.getParameter("criteriaJSON") != null) {
			String criteriaJSON         = req.getParameter("criteriaJSON");
			if(criteriaJSON == null || criteriaJSON.isEmpty()) {
				return criteriaList;
			}
			JSONArray criteriaArr 		= new JSONArray(criteriaJSON);
			if(criteriaArr.length() > 0) {
				int len = criteriaArr.length();

				for(int i= 0 ; i < len; i++)
				{
					JSONObject ruleJSON      = criteriaArr.getJSONObject(i);
					CriteriaDetails cds      = new CriteriaDetails();
					cds.columnName 	   = ruleJSON.getString("field");
					cds.criteriaName   = ruleJSON.getString("condition");
					// eq and neq are rewritten to is and is not before the id lookup, so the
					// criteria id is resolved for the rewritten condition.
					if("eq".equals(cds.criteriaName))
					{
						cds.criteriaName = "is";
					}
					else if("neq".equals(cds.criteriaName))
					{
						cds.criteriaName = "is not";
					}
					// The criteria id depends on the column's data type. The field is qualified
					// for this config's entity, its ColumnData is looked up, and its DATA_TYPE
					// together with the condition name selects the id, so entityName must be set
					// before this runs.
					cds.criteriaID     =  ReportDataUtil.getInstance().getCriteriaId(getColumnDataFromId(getEntityName(), apiReportUtil.getQualifiedFieldName(getEntityName(),cds.columnName)).DATA_TYPE, cds.criteriaName);
					cds.value 		   = ruleJSON.optJSONArray("values");
					cds.matchType 	   = ruleJSON.getString("logical_operator");
					criteriaList.add(cds);
				}
			}
		}
		return criteriaList;
	}

	/**
	 * Applies form input on top of the config. The module id is taken only when present, and title
	 * and name only when isValidString accepts them. Criteria and date filter are replaced only
	 * when a filterEnabled parameter exists; a date column of null or -1 clears the column but
	 * leaves the other date fields unchanged. The config is always marked fresh afterwards.
	 */
	public void setReportDetails(HttpServletRequest req ,CustomReportHandlerForm crf) throws Exception
	{
		if(crf.getModuleID() != null)
		{
			this.moduleId 	   		= crf.getModuleID();
		}
		if(isValidString(crf.getReportTitle()))
		{
			reportTitle 	 = crf.getReportTitle();
		}
		if(isValidString(crf.getReportName()))
		{
			reportName = crf.getReportName();
		}
		if(req.getParameter("filterEnabled") != null)
		{
			this.criteriaList              = parseCriteriaColumns(req);

			Object dateFilterColumn 		= crf.getDateFilterColumn();
			
			if(dateFilterColumn == null || "-1".equals(dateFilterColumn))
			{
				this.setDateFilterColumn(null);
			}
			else
			{
				this.setDateFilterColumn(crf.getDateFilterColumn().toString());
				// The filter type arrives as text and is parsed, so a non-numeric value throws
				// NumberFormatException.
				this.setDateFilterType(Integer.parseInt(crf.getDateFilterType()));
				this.setPreDateFilterType(crf.getPreDateFilterType());
				this.setPreFromDate(crf.getPreFromDate());
				this.setPreToDate(crf.getPreToDate());			
			}		
		}
		this.freshReport 		= true;
	}
	
	/**
	 * Chooses the source in a fixed order: a previousConfig snapshot first, then a saved report by
	 * report_id, then a new config typed by the reportType parameter when moduleID is also given,
	 * and last defaultReportType when it is not negative. With a snapshot, a defaultReportType
	 * other than -1 overrides the snapshot's own type; a matrix snapshot with default 1 is parsed
	 * into a tabular config. When no source applies, the result is null and nothing is stored.
	 */
	public APIReportConfig getAPIReportConfig(HttpServletRequest req,CustomReportHandlerForm crf , int defaultReportType) throws Exception
	{
		Long reportId			         	= (req != null) ? parseLong(req.getParameter("report_id")) : null;
		Long moduleId			         	= (req != null) ? parseLong(req.getParameter("moduleID")) : null;
		APIReportConfig rc                  = null;
		String previousConfig          = getPreviousConfig(req);
		
		if(previousConfig != null)
		{
			JSONObject prcJson         = new JSONObject(previousConfig);
			Long reportTypeId          = parseLong(prcJson.opt("reportTypeId"));
			if (defaultReportType != -1)
			{
				rc                          = getAPIReportConfig(defaultReportType);
			}
			else
			{
				rc                          = getAPIReportConfig(reportTypeId.intValue());
			}			
			if (rc != null)
			{
				rc.parseJsonString(prcJson);
			}
		}
		else if(reportId != null) 
		{
			rc                          = getAPIReportConfig(reportId);
		}
		else if(moduleId != null && req.getParameter("reportType") != null)
		{
			String reportType     = req.getParameter("reportType");
			rc                         = getAPIReportConfig(getReportTypeID(reportType));
		}
		else if(defaultReportType > -1)
		{
			rc                         = getAPIReportConfig(defaultReportType);
		}
		
		if(rc != null)
		{
			// A moduleID parameter overrides whatever module the chosen source had, and the entity
			// name is resolved from the module only when none is set yet.
			if(moduleId != null)
			{
				rc.setModuleId(moduleId);
			}
			if(rc.getModuleId() != null && rc.getEntityName() == null)
			{
				rc.setEntityName(apiReportUtil.getReportEntityName(rc.getModuleId()));
			}
			if (crf != null)
			{
				rc.setReportDetails(req, crf);
			}
			setReportConfig(rc);
		}		
		return rc;
	}

	/**
	 * Every call goes through checkAndAddColumnDetailsInCache, which fetches the metainfo and
	 * rebuilds the map, then returns the map for the given entity in display name order.
	 */
	public LinkedHashMap<String, ColumnData> getColumnDetailsHash(String entityName) throws Exception
	{
		LinkedHashMap<String, LinkedHashMap<String, ColumnData>> columnDetailsHash			 = checkAndAddColumnDetailsInCache(entityName);
		return columnDetailsHash.get(entityName);
	}
	
	/**
	 * Scans in display name order and stops at the first column whose display name equals the
	 * argument exactly.
	 */
	public ColumnData getColumnDataFromDisplayName(String entityName, String displayName) throws Exception
	{
		HashMap<String, ColumnData> hash                  = getColumnDetailsHash(entityName);

		String id      									 = null;
		ColumnData cdata                    = null;
		for(String key : hash.keySet())
		{
			id 						     	= key;
			cdata                     = hash.get(id);
			if(displayName.equals(cdata.DISPLAY_NAME))
			{
				break;
			}
		}
		return cdata;
	}

	/**
	 * Expects the qualified id used as the map key, such as the field.attribute form of a lookup
	 * column.
	 */
	public ColumnData getColumnDataFromId(String entityName, String id) throws Exception
	{
		HashMap<String, ColumnData> hash                  = getColumnDetailsHash(entityName);
		return  hash.get(id);
	}

	/**
	 * Fetches the meta info of the entity for reports through the API "metainfo" operation.
	 * Its "fields" object holds, per field name, the type, display_name and the optional
	 * href, lookup_entity, lookup_field, is_encrypted and nested fields (for group and udf types).
	 * @throws Exception
	 */
	public JSONObject getMetaInfo(String entityName) throws Exception
	{
		// Runs the entity's handler in process with a GET request whose convenience operation is
		// metainfo and whose input carries for=reports. The metainfo object is then taken from the
		// GET result, and a missing key throws JSONException.
		APIHandler handler                = EntityLocator.getEntityHandler(Entity.getByName(entityName));
		InputData inputData               = InputData.getInputDataForCustomOperation(new JSONObject().put("for", "reports"), Entity.getByName(entityName), null);
		APIRequest apiRequest             = APIRequest.getInstance(inputData, null,true, EntityOperation.GET);
		apiRequest.convenienceOperationName	= "metainfo";
		handler.handleAPICall(apiRequest);

		JSONObject responseObj            = apiRequest.result.er.getResultJSON(EntityOperation.GET);
		return responseObj.getJSONObject("metainfo");
	}

	/**
	 * Maps a meta info field type to the class name used as the report data type.
	 *
	 * @param fieldType
	 * @return
	 */
	private String getDataTypeForReport(String fieldType)
	{
		String returnType = null;
		// lookup shares the String type with string, and both date and datetime map to Date, so
		// the date column helpers include both; a type not listed falls through to the default.
		switch (fieldType) {
			case "lookup" :
			case "string" : { returnType = "java.lang.String"; break;}
			case "date" :
			case "datetime" : { returnType = "java.util.Date"; break;}
			case "int" : {returnType = "java.lang.Integer"; break;}
			case "long" : {returnType = "java.lang.Long"; break;}
			case "double" : {returnType = "java.lang.Double"; break;}
			case "boolean" : {returnType = "java.lang.Boolean"; break;}
			case "timediff" : {returnType = "java.sql.Time"; break;}
			default : returnType =  "javax.lang.Text";
		}
		return returnType;
	}

	/**
	 * Builds the column data of a field from its meta info and adds it to the list.
	 */
	private ColumnData setColumnData(String fieldName, JSONObject metaInfoFieldObj, ArrayList<ColumnData> columnDataList,String entityName) throws Exception
	{
		// The type is read with getString, so a field without a type throws here.
		String fieldType           = metaInfoFieldObj.getString("type");

		ColumnData columndata      = new ColumnData();
		columndata.entity_name     = entityName;
		columndata.COLUMN_ID       = fieldName;
		columndata.COLUMN_NAME     = fieldName;
		Object lookUpEntity        = null;
		String lookUpField         = null;
		// A lookup entity whose name ends in _descriptive_field always uses the description
		// attribute. Any other lookup uses lookup_field, which optString turns into an empty
		// string when absent.
		if(metaInfoFieldObj.has("lookup_entity"))
		{
			lookUpEntity            = metaInfoFieldObj.get("lookup_entity");
			if(lookUpEntity.toString().endsWith("_descriptive_field"))
			{
				lookUpField 			     = "description";
			}
			else
			{
				lookUpField 			     = metaInfoFieldObj.optString("lookup_field");
			}
		}

		// Lookup columns get a qualified id: field requester with lookup_field name becomes
		// COLUMN_ID requester.name, COLUMN_NAME name and partial_field_holder requester. Plain
		// fields keep the field name for both id and name.
		if(lookUpField != null)
		{
			columndata.COLUMN_NAME 		            = lookUpField;
			columndata.lookup_entity_attribute        = lookUpField;
			columndata.COLUMN_ID   			          = fieldName +"."+lookUpField;
			columndata.partial_field_holder 	        = fieldName;
		}

		columndata.lookup_entity                  = lookUpEntity;
		columndata.DISPLAY_NAME 				  = metaInfoFieldObj.optString("display_name");
		columndata.DISPLAY_STATUS 			      = "true";
		columndata.href 						      = metaInfoFieldObj.optString("href");
		String columnType 					        = getDataTypeForReport(fieldType);
		columndata.client_meta_info_type  		    = fieldType;
		columndata.DATA_TYPE                      = columnType;
		// The column is appended to the caller's list and also returned, so the group branch can
		// set more properties on it.
		columnDataList.add(columndata);
		return columndata;

	}

	/**
	 * Reads, under the same table list, the raw fields object that checkAndAddColumnDetailsInCache
	 * stores under RC_META_INFO.
	 */
	public JSONObject getMetaInfoForReports(String entityName)
	{
		ArrayList<String> tableList   = new ArrayList<>();
		tableList.add("ColumnAliases");
		tableList.add("SDUserProfile");
		return (JSONObject) CacheUtil.getFromCache(entityName, "RC_META_INFO", tableList, true);
	}

	/**
	 * Builds the column details of the entity from its meta info and stores them in the cache.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, ColumnData>> checkAndAddColumnDetailsInCache(String entityName) throws Exception
	{
		/*
		 * UDF will be fetched from metainfo api itself
		 */
		ArrayList<String> tableList   		        = new ArrayList<>();
		// The same two table names are passed to both cache writes below.
		tableList.add("ColumnAliases");
		tableList.add("SDUserProfile");

		// There is no cache read first; each call fetches the metainfo again, rebuilds the column
		// map and overwrites both cache entries.
		JSONObject metaInfo = getMetaInfo(entityName);
		JSONObject fieldListFromMetaInfo = metaInfo.getJSONObject("fields");
		JSONObject modifiedFieldListFromMetaInfo = new JSONObject(fieldListFromMetaInfo.toString());
		LinkedHashMap<String, ColumnData> columnDetailsCache = new LinkedHashMap<>();
		ArrayList<ColumnData> columnDataList = new ArrayList<>(); // to sort

		// Each field takes one of three paths. Plain and lookup fields become one column each,
		// group fields become one column per nested field, and udf fields become one column per
		// nested field with extra clean-up of the display name.
		Iterator keys = fieldListFromMetaInfo.keys();
		while(keys.hasNext()) {
			String fieldName             = (String)keys.next();
			JSONObject metaInfoFieldObj  = fieldListFromMetaInfo.getJSONObject(fieldName);
			// An empty or missing type becomes null and takes the plain field path.
			String fieldType             = metaInfoFieldObj.optString("type").equals("") ? null: metaInfoFieldObj.getString("type");
			if("group".equalsIgnoreCase(fieldType) == false && "udf".equalsIgnoreCase(fieldType) == false)
			{
				/*group and udf should be handled separately since there will be additional checks to perform*/
				setColumnData(fieldName, metaInfoFieldObj, columnDataList, entityName);
				if("lookup".equals(fieldType) && metaInfoFieldObj.has("lookup_entity"))
				{
					// metaInfoFieldObj is the object held inside fieldListFromMetaInfo, so setting
					// its type to string also changes the fields object cached under RC_META_INFO.
					// Readers of that cache therefore see descriptive lookups as strings, while
					// the ColumnData already built keeps lookup.
					Object lookUpEntity    = metaInfoFieldObj.get("lookup_entity");
					if(lookUpEntity.toString().endsWith("_descriptive_field"))
					{
						// descriptive fields are reported as string type
						metaInfoFieldObj.put("type", "string");
						modifiedFieldListFromMetaInfo.put(fieldName+".description", metaInfoFieldObj);
						modifiedFieldListFromMetaInfo.remove(fieldName);
					}
				}
			}
			else if("group".equalsIgnoreCase(fieldType))
			{
				// Nested group fields are qualified by the group name: group sla with field due
				// becomes COLUMN_ID sla.due, and group_holder records sla. Nested lookups get a
				// further suffix from setColumnData, such as sla.owner.name.
				JSONObject groupFields = metaInfoFieldObj.optJSONObject("fields");
				if(groupFields != null)
				{
					Iterator groupKeyList = groupFields.keys();
					while(groupKeyList.hasNext())
					{
						String groupFieldName = (String)groupKeyList.next();
						JSONObject groupFieldConf = groupFields.getJSONObject(groupFieldName);
						ColumnData cData = setColumnData(fieldName+"."+groupFieldName, groupFieldConf, columnDataList, entityName);
						cData.group_holder = fieldName;
					}
				}
			}
			else if("udf".equalsIgnoreCase(fieldType))
			{
				JSONObject udfFields = metaInfoFieldObj.optJSONObject("fields");
				if(udfFields != null)
				{
					Iterator udfKeyList = udfFields.keys();
					while(udfKeyList.hasNext())
					{
						String udfFieldName 							= (String)udfKeyList.next();
						JSONObject udfFieldConf 						= udfFields.getJSONObject(udfFieldName);
						// is_encrypted defaults to false when absent; encrypted columns are later
						// left out of getGroupingColumn.
						boolean isEncryptedField 						= udfFieldConf.optBoolean("is_encrypted");

						ColumnData columndata 							= new ColumnData();
						columndata.is_encrypted_field 					= isEncryptedField;
						columndata.entity_name 							= entityName;
						columndata.COLUMN_ID       						= fieldName + "." + udfFieldName;
						columndata.COLUMN_NAME     						= udfFieldName;
						columndata.DISPLAY_NAME 						= udfFieldConf.optString("display_name");
						// The display name is passed through modifyAdditionalField, then double
						// quotes and dollar signs are removed and backslashes become slashes; the
						// three replacements turn Cost "A"\B$ into Cost A/B.
						columndata.DISPLAY_NAME							= ReportUtil.getInstance().modifyAdditionalField(columndata.DISPLAY_NAME);
						columndata.DISPLAY_NAME							= columndata.DISPLAY_NAME.replaceAll("\"", "");
						columndata.DISPLAY_NAME							= columndata.DISPLAY_NAME.replaceAll("\\\\", "/");
						columndata.DISPLAY_NAME							= columndata.DISPLAY_NAME.replaceAll("\\$", "");
						columndata.href 								= udfFieldConf.optString("href");
						String udfType									= udfFieldConf.getString("type");
						udfFieldConf.optString("lookup_entity");
						String columnType;
						// UDF lookups are typed as strings like other lookups. Unlike
						// setColumnData, they keep the bare udf field name as the column name and
						// get no lookup attribute suffix on the id.
						if("lookup".equalsIgnoreCase(udfType))
						{
							columnType = getDataTypeForReport("string");
						}
						else
						{
							columnType 	= getDataTypeForReport(udfFieldConf.getString("type"));
						}
						// client_meta_info_type records the holder's type, udf, not the nested
						// field's own type, and udf_holder keeps the holder's field name.
						columndata.client_meta_info_type		=  fieldType;
						columndata.DATA_TYPE					=  columnType;
						columndata.DISPLAY_STATUS               = "true";
						columndata.udf_holder 					= fieldName;
						boolean containsPartialField 			= false;
						columnDataList.add(columndata);
						columndata.contains_partial_field       = containsPartialField;
					}
				}
			}
		}
		if(columnDataList.size() > 0)
		{
			// first sort based on display name
			columnDataList.sort(Comparator.comparing(columnData -> columnData.DISPLAY_NAME, String.CASE_INSENSITIVE_ORDER));
			for(ColumnData columnData : columnDataList)
			{
				columnDetailsCache.put(columnData.COLUMN_ID , columnData);
			}
		}
		LinkedHashMap<String, LinkedHashMap<String, ColumnData>> result = new LinkedHashMap<>();
		result.put(entityName, columnDetailsCache);
		// Two entries are written per entity: the sorted column map, keyed by entity name, under
		// REPORT_META_INFO, and the raw fields object under RC_META_INFO.
		CacheUtil.addToCache(entityName, "REPORT_META_INFO", result, tableList);
		CacheUtil.addToCache(entityName,"RC_META_INFO",fieldListFromMetaInfo, tableList);
		return result;
	}

	/**
	 * Offers as grouping columns only visible columns that are neither encrypted nor partial and
	 * whose type is String, Boolean, Date, Timestamp, Double or Long; Integer and Time columns are
	 * not offered. The result keeps display name order.
	 */
	public HashMap<String, String> getGroupingColumn(String entityName) throws Exception
	{
		HashMap<String, String> cols                  = new LinkedHashMap<>();
		HashMap<String, ColumnData> columnDetails     = this.getColumnDetailsHash(entityName);
		for(Map.Entry<String, ColumnData> item : columnDetails.entrySet())
		{
			ColumnData cData = item.getValue();
			String fieldType = cData.DATA_TYPE;
			if((cData.is_encrypted_field || cData.is_partial_field) == false && ("true").equalsIgnoreCase(cData.DISPLAY_STATUS))
			{
				if("java.lang.String".equalsIgnoreCase(fieldType)  || "java.lang.Boolean".equalsIgnoreCase(fieldType) ||
						"java.util.Date".equalsIgnoreCase(fieldType) || "java.sql.Timestamp".equalsIgnoreCase(fieldType) ||
						"java.lang.Double".equalsIgnoreCase(fieldType) || "java.lang.Long".equalsIgnoreCase(fieldType))
				{
					cols.put(cData.COLUMN_ID, cData.DISPLAY_NAME);
				}
			}
		}
		return cols;
	}

	/**
	 * Without an explicit selection, every column of the entity is considered. Only Integer, Long,
	 * Double, Time and javax.lang.Memory columns are returned, in the order of the selection, and
	 * each selected id must exist in the column map.
	 */
	public ArrayList<ColumnData> getSummaryColumn(String entityName, String[] displayColumn) throws Exception
	{
		ArrayList<ColumnData> list                 = new ArrayList<>();
		List<String> selectColList;
		if(displayColumn != null) {
			selectColList													= Arrays.asList(displayColumn);
		}
		else
		{
			ArrayList obj                          = getColumnList(entityName);
			selectColList                          = new ArrayList<>();
			for (Object anObj : obj) {
				ColumnData columnData = (ColumnData) anObj;
				selectColList.add(columnData.COLUMN_ID);
			}
		}

		HashMap<String, ColumnData> columnDetails  = this.getColumnDetailsHash(entityName);

		for(String s : selectColList)
		{
			ColumnData cData  =  columnDetails.get(s);
			String fieldType  = cData.DATA_TYPE;
			if("java.lang.Integer".equalsIgnoreCase(fieldType) || "java.lang.Long".equalsIgnoreCase(fieldType) ||
					"java.lang.Double".equalsIgnoreCase(fieldType) ||  "java.sql.Time".equalsIgnoreCase(fieldType) ||
					"javax.lang.Memory".equalsIgnoreCase(fieldType))
			{
				list.add(cData);
			}
		}
		return list;
	}

	/**
	 * Both date helpers return Date typed columns keyed by id in display name order. This one also
	 * drops partial fields and compares the type case-insensitively, while getDateColumns keeps
	 * every column whose type is exactly java.util.Date.
	 */
	public  HashMap<String, String> getDateColumn(String entityName) throws Exception
	{
		HashMap<String, String> cols                  = new LinkedHashMap<>();
		HashMap<String, ColumnData> columnDetails     = this.getColumnDetailsHash(entityName);
		for(Map.Entry<String, ColumnData> item : columnDetails.entrySet())
		{
			ColumnData cData = item.getValue();
			if("java.util.Date".equalsIgnoreCase(cData.DATA_TYPE) && cData.is_partial_field == false)
			{
				cols.put(cData.COLUMN_ID, cData.DISPLAY_NAME);
			}
		}
		return cols;
	}

	/**
	 * Returns every column of the entity as a new list in display name order.
	 */
	protected ArrayList<ColumnData> getColumnList(String entityName) throws Exception
	{
		ArrayList<ColumnData> result                  = new ArrayList<>();
		HashMap<String, ColumnData> columnDetails = getColumnDetailsHash(entityName);
		for(Map.Entry<String, ColumnData> item : columnDetails.entrySet())
		{
			result.add(item.getValue());
		}
		return result;
	}

	public  HashMap<String, String> getDateColumns(String entityName) throws Exception
	{
		HashMap<String, String> dateCols 			  = new LinkedHashMap<>();
		HashMap<String, ColumnData> columnDetails 	  = getColumnDetailsHash(entityName);
		for (String colId : columnDetails.keySet()) {
			ColumnData cData          				  = columnDetails.get(colId);
			if("java.util.Date".equals(cData.DATA_TYPE))
			{
				dateCols.put(cData.COLUMN_ID, cData.DISPLAY_NAME);
			}
		}
		return dateCols;
	}

	/**
	 * Builds the config from the request with no default type, then sets owner and entity from the
	 * form's module before listing all columns. The list is put on the request as display_columns
	 * and also kept on the config.
	 */
	public void showDisplayColumns(Long userId, HttpServletRequest req,CustomReportHandlerForm crf) throws Exception
	{
		APIReportConfig rc = getAPIReportConfig(req,crf,-1);
		String entityName = APIReportUtil.getInstance().getReportEntityName(crf.getModuleID());
		rc.setOwnerId(userId);
		rc.setEntityName(entityName);
		ArrayList<ColumnData> displayColumns = rc.getColumnList(entityName);
		req.setAttribute("display_columns", displayColumns);
		rc.setColumnData(displayColumns);
	}
	/**
	 * When a date column is set, a predefined filter exposes the filter type and any other kind
	 * exposes the from and to dates. preDateFilterType is always set, defaulting to predefined,
	 * and both column lists come from the config's entity.
	 */
	public void showCustomFilterPage(HttpServletRequest req) throws Exception
	{
		APIReportConfig rc  = getAPIReportConfig(req,null,-1);
		ArrayList<ColumnData> list 	 = getColumnList(rc.getEntityName());
		req.setAttribute("date_columns",this.getDateColumns(rc.getEntityName()));
		String dateFilterColumn = rc.getDateFilterColumn();
		String filterType 		= rc.getPreDateFilterType();
		if (dateFilterColumn != null)
		{
			req.setAttribute("dateFilterColumn", dateFilterColumn);
			if ("predefined".equals(filterType))
			{
				req.setAttribute("dateFilterType", rc.getDateFilterType());
			}
			else
			{
				req.setAttribute("preFromDate", rc.getPreFromDate());
				req.setAttribute("preToDate", rc.getPreToDate());
			}
		}
		filterType = (filterType == null) ? "predefined" : filterType;
		req.setAttribute("preDateFilterType", filterType);
		req.setAttribute("display_columns", list);
	}

	public String editReport(HttpServletRequest req) throws Exception
	{
		// Loads the saved report named by the report_id parameter, which must be numeric text.
		APIReportConfig rc 		 	 = APIReportConfig.getInstance().getAPIReportConfig(new Long(req.getParameter("report_id")));
		return rc.editReport(req);
	}
}
