package com.adventnet.servicedesk.reports.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.adventnet.db.api.RelationalAPI;

/**
 * Helpers of the reports module.
 */
public class ReportUtil
{
	private static final ReportUtil REPORT_UTIL = new ReportUtil();

	public static ReportUtil getInstance()
	{
		return REPORT_UTIL;
	}

	/** A connection whose transactions can only read, for queries that users write themselves. */
	public Connection getReadOnlyUserConnection() throws SQLException
	{
		Connection conn = RelationalAPI.getInstance().getConnection();
		try (Statement statement = conn.createStatement())
		{
			statement.execute("SET SESSION CHARACTERISTICS AS TRANSACTION READ ONLY");
		}
		return conn;
	}

	/** The content type of a report exported as pdf, xls, csv or html. */
	public String getAttachmentType(String format)
	{
		switch (String.valueOf(format).toLowerCase())
		{
			case "pdf": return "application/pdf";
			case "xls": return "application/vnd.ms-excel";
			case "csv": return "text/csv";
			case "html": return "text/html";
			default: return "application/octet-stream";
		}
	}
}
