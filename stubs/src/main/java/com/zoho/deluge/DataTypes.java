// Stand-in for the outside scripting engine, which no registry serves: its data types, and dates read from text.
package com.zoho.deluge;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DataTypes
{
	public enum DelugeType
	{
		STRING, BIGINT, DECIMAL, DATE, TIMESTAMP, BOOLEAN, MAP, LIST, VOID, NVIEW;

		public static DelugeType fromStringType(String type)
		{
			return valueOf(type.toUpperCase());
		}

		public String getTypeAsString()
		{
			return name();
		}
	}

	public static Object convertStringToDate(String text, String format) throws ParseException
	{
		return convertStringToDate(text, format, null, null);
	}

	/** The moment of the text in the pattern, read in the time zone (the server's where null); a moment is the same in the target zone. */
	public static Object convertStringToDate(String text, String format, String timeZone, String targetTimeZone) throws ParseException
	{
		SimpleDateFormat parser = new SimpleDateFormat(format);
		if (timeZone != null)
		{
			parser.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return new Timestamp(parser.parse(text).getTime());
	}
}
