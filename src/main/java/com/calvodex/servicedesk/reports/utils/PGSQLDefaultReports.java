/*
 * Builds the SQL text for a fixed set of service-desk reports, written with PostgreSQL functions
 * such as DATE_PART, to_char, NULLIF and INTERVAL. Each method returns one query string and runs
 * nothing; callers reach them through DefaultReportsInterface. The queries start from WorkOrder
 * joined to its WorkOrderStates row, then to status, queue, priority, impact, category or user
 * tables, and count work orders by technician, group, priority, impact, month or age bucket. Time
 * columns are treated as milliseconds: they are divided by 1000 before from_unixtime, or by
 * 60*60*1000 to get hours. No method reads the instance fields, so calls can come in any order,
 * and only the year-and-month query looks at outside state, through MDHSettings.
 */
package com.calvodex.servicedesk.reports.utils;

import com.calvodex.mdh.MDHSettings;

import java.util.logging.Logger;

/**
 * Every method builds a new string on each call and keeps nothing between calls.
 */
public class PGSQLDefaultReports implements DefaultReportsInterface {
    
    
    String fromDate = null;
    String toDate = null;
    private static Logger logger = Logger.getLogger(PGSQLDefaultReports.class.getName());

    /**
     * Returns one row per owner who has work orders created in the range. The outer FROM over wo2,
     * wos0 and au supplies those rows, and each select column is a correlated subquery that
     * recounts work orders for wos0.OWNERID. Grouping by both first name and OWNERID keeps two
     * technicians who share a first name in separate rows. Rows with a null owner or a null first
     * name are dropped, and an owner with no work order created in the range does not appear at
     * all.
     */
    @Override
    public String getKPIReportsOnTechnician(){
        // Counts are integers, so the percentage columns multiply by 100 before dividing and keep
        // whole-percent precision: 3 closed within SLA out of 4 closed gives 3*100/4 = 75, whereas
        // 3/4*100 would give 0. The CASE WHEN ... > 0 guard returns 0 when the owner has no closed
        // calls in the range. This keeps the within-SLA division from dividing by zero, because
        // its denominator is that same closed count. A call counts as closed when its status is
        // named 'Closed', and ISOVERDUE '0' and '1' split those calls into within SLA and
        // exceeding SLA.
        String sqlString = "SELECT au.FIRST_NAME \"Technician\", "
                + "(SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4 LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID "
                + "WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID)) \"Total Number of calls created\","
                + "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
                + "WHERE   std.STATUSNAME = 'Closed' AND "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID))\"Total Closed Calls\", "
                + "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "
                + " WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND "
                + "wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate  AND wos3.OWNERID=(wos0.OWNERID)) \"No: of calls Closed within SLA\", "
                + "(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID     "
                + " WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND "
                + " wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID)) \"No of calls Closed exceeding SLA\","
                + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
                + "WHERE   std.STATUSNAME = 'Closed' AND "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN  "
                + "(SELECT count(wo.workorderid) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID    "
                + "WHERE  ( std.STATUSNAME = 'Closed') and "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) and wos.ISOVERDUE = '0'  ) * 100 / "
                + "(select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID   "
                + "WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) and  "
                + "std4.STATUSNAME = 'Closed') ELSE 0 END \"% of calls created & completed within sla\","
                + " CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE   "
                + "std.STATUSNAME = 'Closed' AND "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN "
                + "(SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "
                + "WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' "
                + "and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and "
                + "wos3.OWNERID=(wos0.OWNERID)) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "
                + "WHERE  wos4.statusid=3 AND "
                + "wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID)) "
                + "ELSE 0 END \"%of calls  "
                + "created and completed exceeding SLA\" "
                + "FROM WorkOrder wo2 LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
                + "LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  "
                + "WHERE wos0.OWNERID IS NOT NULL "
                + " and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null  "
                + "GROUP BY au.first_name,wos0.OWNERID";
        
        // The date bounds stay in the returned text as the literal tokens fromDate and toDate;
        // nothing in this class replaces them.
        return sqlString;
    }
    
    /**
     * Works like the technician report but is keyed on each pair of owner and queue. The outer
     * query joins WorkOrder_Queue and QueueDefinition, and every count subquery adds a match on
     * woq2.QUEUEID, so each row counts only that technician's work orders in that group. Rows
     * without a queue name are dropped. Grouping also includes woq2.QUEUEID, so two queues with
     * the same name stay apart.
     */
    @Override
    public String getKPIReportsOnGroupAndTechnician(){
        // The CASE guards test the technician's closed count across all queues, while the
        // denominators count closed calls in the current queue only. A technician with closed
        // calls elsewhere but none in this queue therefore passes the guard with a zero
        // denominator. NULLIF(...,0) turns that zero into NULL, so the division yields NULL
        // instead of raising a division-by-zero error; for example 0 * 100 / NULLIF(0,0) is NULL.
        String sqlString = "SELECT au.FIRST_NAME \"Technician\", qd2.QUEUENAME \"Group\", "
                + " (SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4  "
                + "LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID  "
                + " LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "
                + "WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate "
                + "AND wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)) "
                + "\"Total Number of calls created\","
                + "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo  "
                + " LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
                + "LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID  "
                + " WHERE   std.STATUSNAME = 'Closed' AND  "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID) )\"Total Closed Calls\", "
                + "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "
                + "LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
                + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    "
                + "WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND "
                + "wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND  wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) \"No: of calls Closed within SLA\", "
                + "(SELECT COUNT(wo3.WORKORDERID)  "
                + "FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "
                + "LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
                + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    "
                + "WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND "
                + " wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID) "
                + "AND woq3.QUEUEID=(woq2.QUEUEID)) \"No of calls Closed exceeding SLA\","
                + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo  "
                + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
                + "WHERE   std.STATUSNAME = 'Closed' AND "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) "
                + ">0 THEN  (SELECT count(wo.workorderid) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
                + "LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID    "
                + "WHERE  ( std.STATUSNAME = 'Closed') and "
                + "wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)  "
                + "and wos.ISOVERDUE = '0'  ) * 100 / "
                + "NULLIF((select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "
                + "LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     "
                + "WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID) and "
                + " std4.STATUSNAME = 'Closed'),0) ELSE 0 END \"% of calls created & completed within sla\", "
                + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo "
                + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
                + "WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID))"
                + " >0 THEN (SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
                + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID     WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' "
                + " and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) * 100 / "
                + "NULLIF((select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "
                + "LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     WHERE  wos4.statusid=3 AND  "
                + "wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)),0)"
                + " ELSE 0 END \"%of calls  "
                + "created and completed exceeding SLA\" "
                + "FROM WorkOrder wo2  "
                + "LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
                + "LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  "
                + "LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID   "
                + "WHERE  wos0.OWNERID IS NOT NULL "
                + " and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null and qd2.QUEUENAME is not null  "
                + "GROUP BY qd2.QUEUENAME ,au.first_name,wos0.OWNERID, woq2.QUEUEID";
        
        return sqlString;
    }

    /**
     * Builds one row per pair of queue and priority that had work orders created in the range,
     * from four grouped derived tables. InboundTable counts by CREATEDTIME, while CompletedTable,
     * SlaViolatedTable and SlaNotViolatedTable count by COMPLETEDTIME in the range. A work order
     * created before the range but completed inside it therefore counts toward Completed for its
     * pair. That happens only if the pair also has an inbound work order, because every other
     * table is LEFT JOINed onto InboundTable.
     */
    @Override
    public String getKPIReportsOnGroupTechnicianAndPriority(){
        
        // The RIGHT JOIN from QueueDefinition onto InboundTable keeps inbound pairs whose queue id
        // matches no queue, and those rows get a null group name. Where a pair has no completions,
        // the CompletedTable columns are NULL, so the Completed count and both percentages come
        // out NULL rather than zero. Percentages multiply before dividing: 2 violated out of 8
        // completed gives 2*100/8 = 25. Rows are ordered by queue id and priority id, not by the
        // displayed names.
        String sqlString = "SELECT QueueDefinition.QUEUENAME \"Groups\",PriorityDefinition.PRIORITYNAME \"Priority\", "
                        + "InboundTable.INBOUND \"Inbound\",CompletedTable.COMPLETED \"Completed\", "
                        + "SlaViolatedTable.SLA_VIOLATED \"SLA Violated Count\" ,"
                        + "( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  \"SLA Violated %\" ,"
                        + "SlaNotViolatedTable.SLA_NOT_VIOLATED \"SLA Not Violated\","
                        + "( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  \"% SLA Not Violated\"  " //NO I18N
                        + "FROM QueueDefinition  "
                        + "RIGHT JOIN ( "
                        + "SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) INBOUND FROM WorkOrder  "
                        + "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                        + "WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "
                        + "GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                        + ") AS InboundTable ON InboundTable.QUEUEID = QueueDefinition.QUEUEID "
                        + "LEFT JOIN( "
                        + "SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) COMPLETED FROM WorkOrder "
                        + "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                        + "WHERE WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate "
                        + "GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                        + ") AS CompletedTable ON InboundTable.QUEUEID = CompletedTable.QUEUEID "
                        + "AND InboundTable.PRIORITYID = CompletedTable.PRIORITYID "
                        + "LEFT JOIN ( "
                        + "SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) SLA_VIOLATED FROM WorkOrder "
                        + "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                        + "LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID WHERE "
                        + "WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate  AND  WorkOrderStates.ISOVERDUE = true "
                        + "GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                        + ") AS SlaViolatedTable ON InboundTable.QUEUEID = SlaViolatedTable.QUEUEID  "
                        + "AND InboundTable.PRIORITYID = SlaViolatedTable.PRIORITYID "
                        + "LEFT JOIN (SELECT WorkOrder_Queue.QUEUEID,WorkOrderStates.PRIORITYID,"
                        + "COUNT(WorkOrder.WORKORDERID) SLA_NOT_VIOLATED FROM WorkOrder "
                        + "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                        + "LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                        + "WHERE  WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate "
                        + "AND WorkOrderStates.ISOVERDUE = false GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                        + ") AS SlaNotViolatedTable ON InboundTable.QUEUEID = SlaNotViolatedTable.QUEUEID AND "
                        + "InboundTable.PRIORITYID = SlaNotViolatedTable.PRIORITYID "
                        + "LEFT JOIN PriorityDefinition ON InboundTable.PRIORITYID = PriorityDefinition.PRIORITYID \n"
                        + "ORDER BY InboundTable.QUEUEID, InboundTable.PRIORITYID";
                
        
        return sqlString;
    }
    
    /**
     * Returns the number of requests created in each calendar year and month. The Completed column
     * counts every work order whose COMPLETEDTIME falls in the same year and month, whether or not
     * it was created in that month. Dividing by 1000 turns milliseconds into the seconds that
     * from_unixtime receives, so a stored 1,700,000,000,000 is passed as 1,700,000,000.
     */
    @Override 
    public String getCountofRequestCreatedAndCompletedByYearAndMonth() {
		// The subquery is tied to the outer rows through an aggregate:
		// max(from_unixtime(wo.CREATEDTIME/1000)) picks the latest creation time in the current
		// group. Every row in the group shares the grouped year and month, so that value formats
		// to the group's own year and month, and the subquery can match completions to it.
		// completedtime>0 leaves out rows whose completion time is zero or less. ORDER BY 1,2
		// sorts the year text and then the month name as text, so months come out alphabetically,
		// not in calendar order.
		String sqlString =  "select to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY') \"Year\", to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\" , count(wo.workorderid) created,"
		+"(SELECT count(wo_comp.workorderid) from workorder wo_comp where wo_comp.completedtime>0 and to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'YYYY')=to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'YYYY') "
		+"AND  to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'Month')= to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'Month')) \"Completed\" "
		+"FROM workorder wo "
		+"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
		+"where from_unixtime(wo.CREATEDTIME/1000) > CURRENT_DATE-INTERVAL '1 YEAR'   group by to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY'),to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')\n"
          +"ORDER BY 1,2";
		
		// The replacement text differs from the default only by dropping the CURRENT_DATE-INTERVAL
		// '1 YEAR' filter, so any other edit must be made to both strings.
		if(MDHSettings.getInstance().isMDHSetup()) {
			//For MDH setups we show reports for all the
			//years
          sqlString =  "select to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY') \"Year\", to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\" , count(wo.workorderid) created,"
                    +"(SELECT count(wo_comp.workorderid) from workorder wo_comp where wo_comp.completedtime>0 and to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'YYYY')=to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'YYYY') "
                    +"AND  to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'Month')= to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'Month')) \"Completed\" "
                    +"FROM workorder wo "
                    +"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  group by to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY'),to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')\n"
                    +"ORDER BY 1,2"; //No I18N
		}
		return sqlString;
   
    
    }
    
    /**
     * Counts completed work orders created in the range, per group, bucketed by resolution time
     * COMPLETEDTIME - CREATEDTIME. The hour buckets divide the millisecond difference by
     * 60*60*1000 and the day buckets by 24*60*60*1000. Each bucket excludes its lower bound and
     * includes its upper bound, so exactly 4 hours lands in 1-4 hrs and exactly 2 days lands in
     * 1-2 days.
     */
    @Override
	public String getClosedWithinRangeByGroup() {
		// The *1.0 makes each division fractional. With integer operands alone, 5,400,000 /
		// 3,600,000 would truncate to 1 and land in < 1 hr, while the fractional 1.5 lands in 1-4
		// hrs. Total counts only rows with a positive duration, so a work order completed in the
		// same millisecond it was created falls in no bucket and is left out of Total. Work orders
		// without a queue are grouped under a null group name, which ascending order in PostgreSQL
		// places last.
		String sqlString = "SELECT  QueueDefinition.QUEUENAME \"Group\","
                +"  sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME) > 0 THEN 1 ELSE 0 END) \"Total\", "
                +" sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0))"
                +"> 0 AND  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 1"
                +" THEN 1 ELSE 0 END) \"< 1 hr\",  sum(CASE WHEN ((WORKORDER.COMPLETEDTIME -"
                +" WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 1 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 4 "
                +"THEN 1 ELSE 0 END ) \"1-4 hrs\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 4 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 8 "
                +"THEN 1 ELSE 0 END ) \"4-8 hrs\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 8 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 12 "
                +"THEN 1 ELSE 0 END ) \"8-12 hrs\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 12 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 24 "
                +"THEN 1 ELSE 0 END ) \"12-24 hrs\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 24 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 2 "
                +"THEN 1 ELSE 0 END ) \"1-2 days\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 2 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 5 "
                +"THEN 1 ELSE 0 END ) \"2-5 days\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 5 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 10 "
                +"THEN 1 ELSE 0 END ) \"5-10 days\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 10 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 20 "
                +"THEN 1 ELSE 0 END ) \"10-20 days\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 20 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 30 "
                +"THEN 1 ELSE 0 END ) \"20-30 days\", "
                +"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 30 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 45 "
                +"THEN 1 ELSE 0 END ) \"30-45 days\", "
                +"sum(CASE WHEN  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) >45 THEN 1 ELSE 0 END) \"45+ days\" FROM WorkOrder    " 
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID "
                +" LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID  "
                +" LEFT JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID "
                +" WHERE  WorkOrder.COMPLETEDTIME>0 AND WorkOrder.CREATEDTIME >=fromDate  "
                +" AND  WorkOrder.CREATEDTIME <=toDate  GROUP BY QueueDefinition.QUEUENAME \n"
                +"ORDER BY 1 asc";
		return sqlString;
	}

	/**
	 * Counts work orders per month name in eight three-hour buckets of the creation hour. There is
	 * no date range, so every work order in the table is counted. Months with the same name in
	 * different years merge into one row, and rows are ordered by the month name as text, so
	 * alphabetically.
	 */
	@Override
	public String getRequestCreatedbyHour() {
		// The first bucket includes both ends, HOUR values 0 through 3, while each later bucket
		// excludes its lower hour. An HOUR value of 3 therefore counts in 0:0 to 3:0 hrs, and a
		// value of 6 counts in 3:00 to 6:00 hrs.
		String sqlString = "select to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\","
                + "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>=0 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 3 THEN 1 ELSE 0 END) \"0:0 to 3:0 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>3 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 6 THEN 1 ELSE 0 END) \"3:00 to 6:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>6 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 9 THEN 1 ELSE 0 END) \"6:00 to 9:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>9 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 12 THEN 1 ELSE 0 END) \"9:00 to 12:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>12 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 15 THEN 1 ELSE 0 END) \"12:00 to 15:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>15 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 18 THEN 1 ELSE 0 END) \"15:00 to 18:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>18 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 21 THEN 1 ELSE 0 END) \"18:00 to 21:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>21 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 24 THEN 1 ELSE 0 END) \"21:00 to 24:00 hrs\" "
                +"from workorder wo group by to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \n"
                +"order by to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')";

		return sqlString;
	}

	/**
	 * Reports one row per impact that has work orders created in the range, with counts split by
	 * status flags. Closed means ISPENDING false, Open means ISPENDING true with STATUSSTOPCLOCK
	 * false, and On Hold means ISPENDING true with STATUSSTOPCLOCK true. Awaiting User Response
	 * means NOTIFICATIONSTATUS 'TECH_REPLY'. Every derived table filters on CREATEDTIME, unlike
	 * the priority report, which counts completions by COMPLETEDTIME.
	 */
	@Override
	public String getRequestCountinStatusByImpact() {
		// InboundTable drives the row set through the RIGHT JOIN, so an impact id with no
		// ImpactDefinition row still appears, with a null name. Every other column is LEFT JOINed
		// on IMPACTID and is NULL when that impact has no matching work orders. Closed Percentage
		// multiplies first: 7 closed of 20 inbound gives 7*100/20 = 35. When no work order of an
		// impact is closed, COMPLETED is NULL, and both SLA percentages become NULL rather than
		// failing on division.
		String sqlString = "SELECT ImpactDefinition.NAME \"Impact\","
                +"InProgressTable.INPROGRESS \"Open\",OnHoldTable.ONHOLD \"On Hold\",ResolvedTable.RESOLVED \"Resolved\","
                +"    CompletedTable.COMPLETED \"Closed\",PendingTable.PENDINGRESPONSE \"Awaiting User Response\", "
                +"   InboundTable.INBOUND \"TotalCount\", "
                +"   ( (CompletedTable.COMPLETED*100)/InboundTable.INBOUND)  \"Closed Percentage\",SlaViolatedTable.SLA_VIOLATED \"SLA Violated Count\" ,"
                +"( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  \"SLA Violated %\" ,SlaNotViolatedTable.SLA_NOT_VIOLATED \"SLA Not Violated\","
                +"( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  \"% SLA Not Violated\"  "
                +"    FROM ImpactDefinition  RIGHT JOIN ( "
                +"SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) INBOUND FROM WorkOrder  "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                +"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate GROUP BY  WorkOrderStates.IMPACTID "
                +") AS InboundTable ON  InboundTable.IMPACTID = ImpactDefinition.IMPACTID "
                +"LEFT JOIN( "
                +"SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) COMPLETED FROM WorkOrder  "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                +"LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                +"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND "
                +"STATUSDEFINITION.ISPENDING= false "
                +"GROUP BY WorkOrderStates.IMPACTID "
                +") AS CompletedTable ON InboundTable.IMPACTID = CompletedTable.IMPACTID "
                +"LEFT JOIN( "
                +"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) INPROGRESS FROM WorkOrder  "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                +"LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                +"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND "
                +"STATUSDEFINITION.ISPENDING=true AND "
                +"STATUSDEFINITION.STATUSSTOPCLOCK=false "
                +"GROUP BY WorkOrderStates.IMPACTID "
                +") AS InProgressTable ON InboundTable.IMPACTID = InProgressTable.IMPACTID "
                +"LEFT JOIN( "
                +"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) ONHOLD FROM WorkOrder  "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                +"LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                +"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND "
                +"STATUSDEFINITION.ISPENDING=true AND "
                +"STATUSDEFINITION.STATUSSTOPCLOCK=true "
                +"GROUP BY WorkOrderStates.IMPACTID "
                +") AS OnHoldTable ON InboundTable.IMPACTID = OnHoldTable.IMPACTID "
                +"LEFT JOIN( "
                +"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) RESOLVED FROM WorkOrder  "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                +"LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                +"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND "
                +"STATUSDEFINITION.ISPENDING=true AND "
                +"STATUSDEFINITION.STATUSSTOPCLOCK=true "
                +"GROUP BY WorkOrderStates.IMPACTID "
                +") AS ResolvedTable ON InboundTable.IMPACTID = ResolvedTable.IMPACTID "
                +"LEFT JOIN( "
                +"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) PENDINGRESPONSE FROM WorkOrder  "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                +"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND "
                +"WorkOrderStates.NOTIFICATIONSTATUS='TECH_REPLY' "
                +"GROUP BY WorkOrderStates.IMPACTID "
                +") AS PendingTable ON InboundTable.IMPACTID = PendingTable.IMPACTID "
                +"LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) SLA_VIOLATED "
                +"FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"WHERE WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "
                +"AND WorkOrderStates.ISOVERDUE = true "
                +"GROUP BY WorkOrderStates.IMPACTID "
                +") AS SlaViolatedTable ON InboundTable.IMPACTID = SlaViolatedTable.IMPACTID "
                +"LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) SLA_NOT_VIOLATED FROM WorkOrder "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"WHERE WorkOrder.CREATEDTIME >= fromDate "
                +"AND WorkOrder.CREATEDTIME <= toDate AND WorkOrderStates.ISOVERDUE = false "
                +"GROUP BY WorkOrderStates.IMPACTID ) AS SlaNotViolatedTable ON InboundTable.IMPACTID = SlaNotViolatedTable.IMPACTID  \n"
                +"ORDER BY  InboundTable.IMPACTID ";

		return sqlString;
	}

	/**
	 * Ages every pending work order, meaning one whose status has ISPENDING true, by whole days
	 * since creation and groups the result by queue, with no date range. The INNER JOIN to
	 * WORKORDERSTATES leaves out work orders that have no state row.
	 */
	@Override
	public String getPendingRequestAgeByGroup() {
		// DATE_PART('day', now() - ...) takes only the day field of the interval, so an age of 2
		// days 23 hours counts as 2 and lands in 0 - 2 Days. Since that field is a whole number,
		// the buckets cover 0-2, 3-5, 6-10, 11-15, 16-30 and over 30 days. COUNT over CASE ...
		// ELSE NULL counts only rows whose CASE gives 1, because COUNT skips NULL. Work orders
		// without a queue share one row with a null QUEUENAME, which sorts last.
		String sqlString = "SELECT QUEUEDEFINITION.QUEUENAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\",COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\",COUNT(CASE when "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", COUNT(CASE when "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" "+
			"FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID "+
			"LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
			"LEFT JOIN WORKORDER_QUEUE ON WORKORDER.WORKORDERID = WORKORDER_QUEUE.WORKORDERID "+ 
			"LEFT JOIN QUEUEDEFINITION ON WORKORDER_QUEUE.QUEUEID=QUEUEDEFINITION.QUEUEID "+ 
			"WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) "+
			"GROUP BY QUEUEDEFINITION.QUEUENAME \n" + 
			"ORDER BY QUEUEDEFINITION.QUEUENAME";
			
        return sqlString;
		
		
	}

	/**
	 * Uses the same pending filter and age buckets as the group version, grouped by the category
	 * that WORKORDERSTATES.CATEGORYID points to. Work orders without a category share one row with
	 * a null name.
	 */
	@Override
	public String getPendingRequestAgeByCategory() {
		// Grouping by CATEGORYNAME alone puts categories that share a name into a single row.
		String sqlString = "SELECT CATEGORYDEFINITION.CATEGORYNAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\",COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\",COUNT(CASE when "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", COUNT(CASE when "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" "+
			"FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID "+
			"LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
			"LEFT JOIN CATEGORYDEFINITION ON WORKORDERSTATES.CATEGORYID=CATEGORYDEFINITION.CATEGORYID "+ 
			"WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) "+
 			"GROUP BY CATEGORYDEFINITION.CATEGORYNAME \n" + 
			"ORDER BY CATEGORYDEFINITION.CATEGORYNAME";
			
        return sqlString;
	}

	/**
	 * Uses the same pending filter and age buckets, grouped by the owner's FIRST_NAME. Work orders
	 * without a matching owner share one row with a null name. Only the first name is grouped, so
	 * two technicians with the same first name are counted together.
	 */
	@Override
	public String getPendingRequestAgeByTechnician() {
		String sqlString = "SELECT AAAUSER.FIRST_NAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\",COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\",COUNT(CASE when "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", COUNT(CASE when "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" "+
			"FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID "+
			"LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
			"LEFT JOIN AAAUSER ON WORKORDERSTATES.OWNERID=AAAUSER.USER_ID "+ 
			"WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) "+
			"GROUP BY AAAUSER.FIRST_NAME \n"+ 
			"ORDER BY AAAUSER.FIRST_NAME";
			
        return sqlString;
	}

	/**
	 * Uses the same pending filter and age buckets, grouped by the priority name reached through
	 * WORKORDERSTATES.PRIORITYID. Work orders without a matching priority share one row with a
	 * null name, which sorts last.
	 */
	@Override
	public String getPendingRequestAgeByPriority() {
		String sqlString = "SELECT PRIORITYDEFINITION.PRIORITYNAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\",COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\",COUNT(CASE when "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 5 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 10 and "+ 
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", COUNT(CASE when "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 15 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 30 and "+
			"DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", "+
			"COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" "+
			"FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID "+
			"LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
			"LEFT JOIN PRIORITYDEFINITION ON WORKORDERSTATES.PRIORITYID=PRIORITYDEFINITION.PRIORITYID "+ 
			"WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) "+
			"GROUP BY PRIORITYDEFINITION.PRIORITYNAME \n"+ 
			"ORDER BY PRIORITYDEFINITION.PRIORITYNAME";
			
        return sqlString;
	}
}
