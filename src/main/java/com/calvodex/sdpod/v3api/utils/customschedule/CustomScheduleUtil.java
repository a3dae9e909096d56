/*
 * Helpers for custom schedules and the report arguments they carry. They read a custom schedule's
 * scheduler id, update its status, resume or suspend a scheduler, read the configured schedule
 * limit, and check or name $REPORTID:n tokens against CustomReport_Details rows whose
 * REPORTTYPE_ID is 2. The only shared state is the lazily created singleton, and the methods need
 * no particular call order. getReportNamesObj builds the id-to-name map that
 * convertArugumentsIdsToReportNames reads. Several methods catch exceptions, print the stack trace
 * and return null, 0, an empty string or a partial result.
 */
package com.calvodex.sdpod.v3api.utils.customschedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomScheduleUtil {
    
    /**
     * Created on the first getInstance call and reused after that; the class has no instance
     * fields.
     */
    private static CustomScheduleUtil csUtil = null;
    private static final Logger LOGGER = Logger.getLogger(CustomScheduleUtil.class.getName());

    public static CustomScheduleUtil getInstance() throws Exception {
        if (csUtil == null) {
            csUtil = new CustomScheduleUtil();
        }
        return csUtil;
    }
    public Long getCustomScheduleSchedulderId(Long entityId, Long userId) throws Exception{
      Long scheduleId=null;
      try{
        // Issues a GET for the custom_schedule entity with this id on behalf of userId and reads
        // custom_schedule.scheduler.id from the response. Null is returned if the call fails, if
        // the custom_schedule key is absent, if scheduler is missing or JSON null, or if any step
        // throws.
        APIRequest apiReq=SDPAPIUtil.invokeGetAPI("custom_schedule", entityId, null, userId, false, false, false,null);
            if(SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                    JSONObject customScheduleObj = apiReq.er.getResultJSON(EntityOperation.GET);

                    if (customScheduleObj.has("custom_schedule")) {
                        JSONObject obj = customScheduleObj.getJSONObject("custom_schedule");
                        JSONObject scheduler = obj.optJSONObject("scheduler");
                        // optJSONObject gives null when scheduler is absent or is not an object,
                        // and JSONObject.NULL.equals treats Java null and JSON null alike, so
                        // either case skips the id lookup.
                        if(!JSONObject.NULL.equals(scheduler)){
                            scheduleId = scheduler.getLong("id");
                        }
                    }
            }   
      }
      catch(Exception e){
          e.printStackTrace();
      }
      return scheduleId;
    }    
   
    public boolean updateCustomSchedule(Long csId,boolean is_enabled,Long userId) throws Exception{
        JSONObject inputObj=new JSONObject();
        // The request body is only {"status": is_enabled}. The result is true only when the call
        // succeeded and its final status is SUCCESS; exceptions from the call reach the caller.
        inputObj.put("status", is_enabled);
        APIRequest apiRequest=SDPAPIUtil.invokeAPICall("custom_schedule", csId, EntityOperation.UPDATE, inputObj, null, null, null, false,true,false,userId,false,null,false);
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest) && apiRequest.result.er.getFinalStatus()==MessageType.SUCCESS){
            return true;
        }
        return false;
    }
     /**
     * @param scheduleId Id of the schedule.
     * @param isEnable A Boolean to represents the operation.
     * @return Boolean (true or false) after performing the appropriate operation.
     * @throws Exception.
     */
    public boolean handleEnableStatus(Long scheduleId,Boolean isEnable) throws Exception{
        JSONObject inputData = new JSONObject();
        inputData.put("schedule_id", scheduleId);
        // isEnable is a Boolean, so null throws NullPointerException on unboxing. True sends
        // "resume" and false sends "suspend", for example {"schedule_id": 5, "operation":
        // "suspend"}.
        if(isEnable){
            inputData.put("operation","resume");
        }
        else{
            inputData.put("operation","suspend");
        }
        // Runs the schedule_action_put convenience operation on the scheduler entity as the
        // logged-in user from APIContext, not as a caller-supplied user.
        APIResult apiResult = SDPAPIUtil.invokeConvenienceOperation("scheduler", null, null, EntityOperation.UPDATE, inputData, APIContext.getLoggedInUserId(), "schedule_action_put", null, true, true, false, false, null,false).result;
        if(apiResult.er.getFinalStatus()== MessageType.SUCCESS)
            return true;
        else
            return false;
    }
     /**
     * Method to get maximum number of custom schedules that can be created.
     *
     * @return number of maximum custom schedules allowed.
     */
    public int getMaximumAllowedSchedules() {
      int maximumAllowedCustomSchedules =0;
      try{
          // A null or non-numeric config value makes parseInt throw; the exception is printed and
          // the limit stays 0.
          String cnt =GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_SCHEDULES", "CustomSchedules");
          maximumAllowedCustomSchedules = Integer.parseInt(cnt);
      }
      catch(Exception e){
          e.printStackTrace();
      }
      return maximumAllowedCustomSchedules;
    }
    /**
     * Splits the trimmed string on whitespace. Each $REPORTID:n token adds n to the list, and
     * every other token is removed from the returned argument string. For "$REPORTID:4 x
     * $REPORTID:4", the list is ["4","4"], duplicate_report_ids_found is true, and
     * report_arguments becomes "$REPORTID:4  $REPORTID:4".
     */
    public JSONObject reportValidation(String reportArgument) throws Exception{
        JSONObject reportValidationObj=new JSONObject();
        int reportCount=0;
        boolean duplicate_report_ids_found=false;
        JSONArray invalidReportIdsList=new JSONArray();
        reportArgument=reportArgument.trim();
        String[] reportArguments=reportArgument.split("\\s+");
        int reportArugumentsLen=reportArguments.length;
        ArrayList reports=new ArrayList();
        for(int i=0;i<reportArugumentsLen;i++) {
            String reportArg=reportArguments[i];
            if(reportArg.matches("\\$REPORTID:\\d+")){
                String reportIdStr=reportArguments[i].substring(reportArguments[i].indexOf(":")+1, reportArguments[i].length());
                // A duplicate only sets the flag; it is still added and counted, so two copies of
                // one id count as two toward the limit of three.
                if(reports.contains(reportIdStr)){                   
                    duplicate_report_ids_found=true;
                }
                reports.add(reportIdStr);
                reportCount++;
            }
            else{
               reportArgument=StringUtils.replace(reportArgument, reportArguments[i], ""); 
            }
        }
        reportValidationObj.put("duplicate_report_ids_found", duplicate_report_ids_found);
        // More than three ids returns at once with only duplicate_report_ids_found and
        // report_count_error set, skipping the database check and the report_arguments key.
        if(reportCount>3){
            reportValidationObj.put("report_count_error", true);
            return reportValidationObj;  
        }
        
        DataObject dObj=null;
        try{

                // One query fetches the rows whose REPORTID is among the collected ids and whose
                // REPORTTYPE_ID is 2; each id is then matched against that result in memory.
                Criteria crit=new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reports.toArray(), QueryConstants.IN);
                crit=crit.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"),2L,QueryConstants.EQUAL));

                dObj=DBUtilities.getInstance().getRows("CustomReport_Details", crit);


            }
        catch(Exception e){
            e.printStackTrace();
        }
        int size=reports.size();
        for(int i=0;i<size;i++){
            String reportId=(String)reports.get(i);
            Row reportRow=dObj.getRow("CustomReport_Details",new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
            // An id with no matching type-2 row is listed as invalid, once for each time it
            // appears in the arguments.
            if (reportRow == null){
               invalidReportIdsList.put(reportId);
            }                        
        }
        // invalid_reportIds_list is present only when at least one id was not found.
        if(invalidReportIdsList.length()>0)
            reportValidationObj.put("invalid_reportIds_list",invalidReportIdsList);
        reportValidationObj.put("report_arguments",reportArgument);
        return reportValidationObj;
    }

    /**
     * Keeps only the $REPORTID:n tokens whose n is a key in reportNamesObj and joins their names
     * with " , " in token order. With {"3":"Sales","7":"Tickets"}, the input "$REPORTID:3 x
     * $REPORTID:9 $REPORTID:7" gives "Sales , Tickets".
     */
    public String convertArugumentsIdsToReportNames(String reportArgument, JSONObject reportNamesObj) throws Exception{
            String returnStr="";
            try{
            reportArgument=reportArgument.trim();
            String[] reportArguments=reportArgument.split("\\s+");
            int reportArugumentsLen=reportArguments.length;

            for(int i=0;i<reportArugumentsLen;i++) {
                String reportArg=reportArguments[i];
                if(reportArg.matches("\\$REPORTID:\\d+")){
                    String reportIdStr=reportArguments[i].substring(reportArguments[i].indexOf(":")+1, reportArguments[i].length());
                    if(reportNamesObj.has(reportIdStr)){
                        if(!"".equals(returnStr)){
                            returnStr= returnStr +" , "+ reportNamesObj.getString(reportIdStr); 
                        }
                        else{
                            returnStr= reportNamesObj.getString(reportIdStr); 
                        }
                    }
                }
            }
           }
        catch(Exception e){
            // Any exception is printed, and the names joined before it are returned.
            e.printStackTrace();
        }
          return returnStr.trim();
    }

    public JSONObject getReportNamesObj() throws Exception{
        JSONObject reportNamesObj=new JSONObject();
        try{
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Locale locale = ResourcesUtil.getInstance().getLocale(userId);
            new SDResourceBundle(locale); 
            SelectQueryImpl reportQuery= new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "REPORTID"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME"));
            reportQuery.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID"));

            // Loads every report with REPORTTYPE_ID 2, the same filter that reportValidation uses
            // to decide which ids are valid.
            Criteria crit=new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"),2L,QueryConstants.EQUAL);
            reportQuery.setCriteria(crit);
            DataObject reportDO = ResourcesUtil.getInstance().get(reportQuery);
            Iterator it=reportDO.getRows("CustomReport_Details");

            while(it.hasNext()){
                Row row=(Row)it.next();

                Long reportId=(Long)row.get("REPORTID");
                String reportTitle=(String)row.get("REPORT_NAME");
                try{
                    // REPORT_NAME is treated as an i18n key. If the lookup fails, the stored name
                    // is kept and a SEVERE entry is logged.
                    reportTitle=SDPAPIUtil.getI18NString(reportTitle);
                }
                catch(Exception e){
                    LOGGER.log(Level.SEVERE, "Key not found for report: {0}", new Object[]{reportTitle});
                }
                  // Keys are the decimal string of the Long id, so "$REPORTID:12" finds key "12"
                  // but "$REPORTID:012" does not.
                  reportNamesObj.put(reportId.toString(),reportTitle);

            }
        }
        catch(Exception e){
            // A failure partway through leaves the map holding the reports read so far.
            e.printStackTrace();
        }
        return reportNamesObj;
    }     
}
