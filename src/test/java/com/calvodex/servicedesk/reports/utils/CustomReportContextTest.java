/*
 * Checks that CustomReportContext keeps ReportContext parameters by name: values set are read
 * singly and as a map, removal returns the old value and drops the name, and clearing empties the
 * map.
 */
package com.calvodex.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import net.sf.jasperreports.engine.ReportContext;

class CustomReportContextTest
{
	@Test
	void parametersSetReadAndRemoved()
	{
		ReportContext context = new CustomReportContext();
		context.setParameterValue("REPORT_ID", 5L);
		context.setParameterValue("USER_ID", 2L);
		assertEquals(5L, context.getParameterValue("REPORT_ID"));
		assertEquals(Map.of("REPORT_ID", 5L, "USER_ID", 2L), context.getParameterValues());
		// Returns the removed value, 2L.
		assertEquals(2L, context.removeParameterValue("USER_ID"));
		assertFalse(context.containsParameter("USER_ID"));
		assertTrue(context.containsParameter("REPORT_ID"));
		context.clearParameterValues();
		assertTrue(context.getParameterValues().isEmpty());
	}
}
