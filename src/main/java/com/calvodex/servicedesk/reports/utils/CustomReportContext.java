/*
 * Keeps report parameters in a plain HashMap so that it can serve as a JasperReports
 * ReportContext. getParameterValues returns the live map, so changes made through it show up in
 * the context.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.ReportContext;

public class CustomReportContext implements ReportContext {

	HashMap<String, Object> reportContext = new HashMap<String, Object>();
	
	public String getId() {
		// No identifier is kept, so callers always get null.
		return null;
	}

	@Override
	public Object getParameterValue(String name) {
		return reportContext.get(name);
	}

	@Override
	public void setParameterValue(String name, Object value) {
		reportContext.put(name, value);
		
	}

	
	public boolean containsParameter(String name) {
		return reportContext.containsKey(name);
	}


	public Map<String, Object> getParameterValues() {
		return reportContext;
	}


	public Object removeParameterValue(String name) {
		return reportContext.remove(name);
	}


	public void clearParameterValues() {
		reportContext.clear();

	}

}
