/*
 * Holds one report entry for the home page. applyReorder matches entries by report_id, and canEdit
 * starts true while every other flag starts false.
 */
package com.calvodex.servicedesk.reports.home;

public class ReportHomeView {

    public String report_folder = null;
    public Long report_id = null;
    public Integer report_type_id = null;
    public String report_name = null;
    public String report_desc = null;
    public Boolean report_priviledge = null;
    public Long report_schedule_ins_id = null;
    public boolean canView = false;
    public boolean candelete = false;
    public boolean canEdit = true;
    public String owner = null;
    public boolean isAPISupported = false;

    public ReportHomeView() {

    }
}
