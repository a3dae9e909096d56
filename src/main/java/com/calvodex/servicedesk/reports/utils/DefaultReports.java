/*
 * Picks a database-specific report SQL template by report id and fills in its date range. The
 * active database name chooses the implementation, the id chooses the query method, blank dates
 * default to current-month placeholder tokens, and getCriteriaModifiedString checks both dates
 * before writing them into the template text.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultReports {
	private static Logger logger = Logger.getLogger(DefaultReports.class.getName());
	/**
	 * Accepts either a single token of word characters in angle brackets, such as
	 * <from_thismonth>, or a run made only of digits, spaces, colons, dots, slashes and hyphens.
	 * The empty string fails, and a null value throws.
	 */
	private static boolean isPlainDateValue(String value){
		return value.matches("<\\w+>|[\\d :./-]+");
	}
	/**
	 * Returns null when either date fails the check. Token dates have their angle brackets turned
	 * into &lt; and &gt;, so <to_thismonth> is inserted as &lt;to_thismonth&gt;. Every literal
	 * occurrence of fromDate and toDate in the template is replaced, including any inside longer
	 * words.
	 */
	private String getCriteriaModifiedString(String fromDate, String toDate, String sql){
		
			if(!isPlainDateValue(fromDate) || !isPlainDateValue(toDate)){
				logger.log(Level.SEVERE, "Invalid date criteria for report");
				return null;
			}
			if(fromDate.startsWith("<") && fromDate.endsWith(">")){
				fromDate=fromDate.replace("<", "&lt;");
				fromDate=fromDate.replace(">", "&gt;");
			}
			sql=sql.replace("fromDate", fromDate);
			if(toDate.startsWith("<") && toDate.endsWith(">")){
				toDate=toDate.replace("<", "&lt;");
				toDate=toDate.replace(">", "&gt;");
			}
			sql=sql.replace("toDate", toDate);
			return sql;
		
	}
	/**
	 * Returns null when the lookup throws, for example on an unknown or null id, or when the dates
	 * are rejected; otherwise it returns the chosen template with the dates filled in.
	 */
	public String processReportRequest(String id, String fromDate, String toDate){
			
			String sqlString=null;
			try{
				DefaultReportsInterface reportObject = null;
				String dbString = ConnectionUtil.getActiveDBServer();
				
				// Only mysql and postgres are matched, ignoring case; any other server name gets
				// the MSSQL implementation.
				if(dbString.equalsIgnoreCase("mysql")) {
					reportObject = new MYSQLDefaultReports();
				}
				else if(dbString.equalsIgnoreCase("postgres")) {
					reportObject = new PGSQLDefaultReports();
				}
				else
				{
					reportObject = new MSSQLDefaultReports();
				}
				
				// valueOf needs an exact, case-sensitive constant name; anything else throws
				// IllegalArgumentException, which the catch below handles.
				DefaultReportEnum selectedReport = DefaultReportEnum.valueOf(id);
				switch(selectedReport)
				{		
						case KPI_TECHNICIAN :
															// Each case defaults a null, empty or
															// whitespace-only date to the matching current-month
															// token, which then passes isPlainDateValue.
															if(fromDate==null || fromDate.trim().equals(""))
																fromDate="<from_thismonth>";																
															if(toDate==null || toDate.trim().equals(""))
																toDate="<to_thismonth>";
															sqlString=reportObject.getKPIReportsOnTechnician();
															break;		
						case KPI_TECHNICIAN_GROUP :
																	if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getKPIReportsOnGroupAndTechnician();
																	break;
						case KPI_GROUP_TECHNICIAN_PRIORITY	:
																	if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getKPIReportsOnGroupTechnicianAndPriority();									
																	break;	
														
						case KPI_COUNT_CREATEDANDCOMPLETED_YEARANDMONTH	:
																	if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getCountofRequestCreatedAndCompletedByYearAndMonth();
																	break;
						case 	KPI_RESOLVED_COUNT_HOUR	:
																	if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getClosedWithinRangeByGroup();
																	break;
						case KPI_COUNT_TICKETCREATED_HOURRANGE_MONTHYEAR:
																	if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getRequestCreatedbyHour();
																	break;																	
						case KPI_COUNT_TICKETCREATED_MONTH_IMPACT:
																	if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getRequestCountinStatusByImpact();																	
					
																	break;																																	
						case PENDING_REQUEST_AGE_BY_GROUP	: 
					    											if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getPendingRequestAgeByGroup();																	
																	break;
																	
						case PENDING_REQUEST_AGE_BY_CATEGORY :
					    											if(fromDate==null || fromDate.trim().equals(""))
																		fromDate="<from_thismonth>";
																	if(toDate==null || toDate.trim().equals(""))
																		toDate="<to_thismonth>";
																	sqlString=reportObject.getPendingRequestAgeByCategory();																																	
										
    																break;
										
						case PENDING_REQUEST_AGE_BY_TECHNICIAN: 
														if(fromDate==null || fromDate.trim().equals(""))
																fromDate="<from_thismonth>";
															if(toDate==null || toDate.trim().equals(""))
																toDate="<to_thismonth>";
															sqlString=reportObject.getPendingRequestAgeByTechnician();																																	
															break;
						case PENDING_REQUEST_AGE_BY_PRIORITY:
																if(fromDate==null || fromDate.trim().equals(""))
																	fromDate="<from_thismonth>";
																if(toDate==null || toDate.trim().equals(""))
																 	toDate="<to_thismonth>";
																sqlString=reportObject.getPendingRequestAgeByPriority();																															
																
																break;									
						// Every constant has its own case, so this branch runs only for a constant
						// added without one.
						default : 
								  sqlString = "Error";
							  	  break;
					}		
			}
			catch(Exception ex){
				// sqlString is still null here, which skips the date substitution below.
				logger.log(Level.SEVERE, "Error trace: ",ex);
			}
			// No query to fill in when the report lookup failed
			if(sqlString!=null)
				sqlString=getCriteriaModifiedString(fromDate,toDate, sqlString);			
		return sqlString;
	}
	
	
	/**
	 * Constant names are the report ids that processReportRequest accepts.
	 */
	public enum DefaultReportEnum {
		KPI_TECHNICIAN,
		KPI_TECHNICIAN_GROUP,
		KPI_GROUP_TECHNICIAN_PRIORITY,  
		KPI_COUNT_CREATEDANDCOMPLETED_YEARANDMONTH,
		KPI_RESOLVED_COUNT_HOUR,
		KPI_COUNT_TICKETCREATED_HOURRANGE_MONTHYEAR,
		KPI_COUNT_TICKETCREATED_MONTH_IMPACT,
		PENDING_REQUEST_AGE_BY_GROUP,
		PENDING_REQUEST_AGE_BY_CATEGORY,
		PENDING_REQUEST_AGE_BY_TECHNICIAN,
		PENDING_REQUEST_AGE_BY_PRIORITY
	
	}
	
}
