/*
 * Defines the fixed type tables for custom modules: entity kinds, storage data types, and the
 * field types admins can create. Each field type is built from a display name, a data type, a
 * length limit and two API names. Its selectable flag, API type, report type and admin label are
 * all worked out once from the display name, in the constructor. getFieldType turns a display name
 * back into a field type.
 */
package com.calvodex.common.util;

public class CustomModuleConstants {
	
	/**
	 * SDModuleDetail.getCustomEntityType reaches these constants by upper-casing the stored
	 * ENTITY_TYPE string, so the stored values must match these names apart from case.
	 */
	public enum CustomEntityType{
		DEFAULT, WEB_TAB, CONFIGURATION, PROCESS, SUB_FORM, CUSTOM_FORM, SUB_ENTITY, ASSOCIATION,HIDDEN
	};
	
	public enum CustomDataType
	{
		/**
		 * LONG, DATE, PICK and ATTACH all map to BIGINT. Each column name is "UDF_" plus the
		 * constant name, so DATE gives "UDF_DATE" and PICK gives "UDF_PICK".
		 */
		CHAR("CHAR"), LONG("BIGINT"), DOUBLE("DOUBLE"), DATE("BIGINT"), PICK("BIGINT"), BOOLEAN("BOOLEAN"), ATTACH("BIGINT");
		
		private final String dbDataType;
		private final String columnName;
		
		CustomDataType(String dbDataType)
		{
			this.dbDataType = dbDataType;
			this.columnName = "UDF_"+name();
		}
		
		public String getDBDataType()
		{
			return dbDataType;
		}
		
		public String getColumnName()
		{
			return columnName;
		}
		
		/**
		 * Matches the constant name exactly, such as "CHAR", not the database type. An unknown
		 * name throws IllegalArgumentException and null throws NullPointerException.
		 */
		public static CustomDataType getByName(String dataTypeStr)
		{
			return CustomDataType.valueOf(dataTypeStr);
		}
	}
	
	public enum CustomFieldType
	{
		/**
		 * Arguments are display name, data type, max length, API name and new API name. A length
		 * of -1 is used by DECIMAL, BOOLEAN, ATTACHMENT and HTML. Some types share names: RADIO
		 * shares PICK_LIST's "udf_pick", CHECK_BOX shares MULTI_SELECT's, and DATE shares
		 * DATE_TIME's.
		 */
		SINGLE_LINE("Single Line", CustomDataType.CHAR, 250, "udf_sline", "sline"), MULTI_LINE("Multi Line", CustomDataType.CHAR, 4000, "udf_mline", "mline"),
		PICK_LIST("Pick List", CustomDataType.PICK, 250, "udf_pick", "pick"), MULTI_SELECT("MultiSelect",CustomDataType.PICK, 250, "udf_multiselect", "multi"),
		RADIO("Radio", CustomDataType.PICK, 250, "udf_pick", "pick"), CHECK_BOX("CheckBox", CustomDataType.PICK, 250, "udf_multiselect", "multi"),
		DECIMAL("Decimal", CustomDataType.DOUBLE, -1, "udf_decimal", "dec"), NUMERIC("Numeric", CustomDataType.LONG,19, "udf_long", "num"),
		DATE_TIME("Date/Time",CustomDataType.DATE,19, "udf_date", "date"), DATE("Date",CustomDataType.DATE, 19, "udf_date", "date"),
		BOOLEAN("Boolean",CustomDataType.BOOLEAN, -1, "udf_boolean", "bool"), PERCENT("Percentage",CustomDataType.DOUBLE, 6, "udf_percent","per"),ATTACHMENT("Attachment",CustomDataType.ATTACH, -1, "udf_attach","attach"),
		PHONE("Phone",CustomDataType.CHAR, 19, "udf_phone","pho"),HTML("Html",CustomDataType.CHAR, -1, "udf_html","html"),
		URL("Url",CustomDataType.CHAR, 50, "udf_url","url"),EMAIL("Email",CustomDataType.CHAR, 50, "udf_email","email"),
		COLOR("Color",CustomDataType.CHAR, 7, "udf_color","color");
		
		private final String name;
		private final CustomDataType dataType;
		private final int maxLength;
		private final boolean selectable;
		private final String apiName;
		private final String apiType;
		private final String reportDataType;
		private final String adminLabel;
		private final String newAPIName;
		
		CustomFieldType(String name, CustomDataType dataType, int maxLength, String apiName, String newApiName)
		{
			this.name = name;
			this.dataType = dataType;
			this.maxLength = maxLength;
			this.apiName = apiName;
			// The remaining properties are derived from the display name by the static helpers
			// below. Adding a constant whose name those helpers don't recognise gives it their
			// defaults.
			selectable = isSelectable(name);
			apiType = getApiFieldType(name);
			reportDataType = getReportDataTypeId(name);
			adminLabel = getAdminLabel(name);
			this.newAPIName =  newApiName;
		}
		public String getDBDataType()
		{
			return dataType.getDBDataType();
		}
		
		public String getFieldName()
		{
			return name;
		}
		
		public int getMaxLength()
		{
			return maxLength;
		}
		
		public String getColumnName()
		{
			return dataType.getColumnName();
		}
		
		public String getApiName()
		{
			return apiName;
		}
		
		public String getNewAPIName()
		{
			return newAPIName;
		}
		
		public static CustomFieldType getFieldType(String fieldTypeStr)
		{
			// Accepts admin labels such as "Date/Time Field". If "Field" occurs anywhere in the
			// text, the last five characters are cut and the rest is trimmed, giving "Date/Time".
			// The lookup then compares against display names, with case counted.
			if(fieldTypeStr.contains("Field"))
			{
				fieldTypeStr = fieldTypeStr.substring(0,fieldTypeStr.length()-5).trim();
			}
			for(CustomFieldType fieldType : CustomFieldType.values())
			{
				if(fieldType.name.equals(fieldTypeStr))
				{
					return fieldType;
				}
			}
			// Unknown names fail loudly instead of returning null. A null argument has already
			// thrown NullPointerException at the contains call.
			throw new IllegalArgumentException("No Enum const for udf type str : "+fieldTypeStr);
		}
		
		public boolean isSelectable()
		{
			return this.selectable;
		}

		public String getApiType()
		{
			return apiType;
		}

		public String getReportDataType() {
			return reportDataType;
		}

		public String getAdminLabel() {
			return adminLabel;
		}
		
		private static boolean isSelectable(String name)
		{
			// True for exactly the four types backed by CustomDataType.PICK: Pick List, Radio,
			// MultiSelect and CheckBox.
			if(name.equals("Pick List") || name.equals("Radio") || name.equals("MultiSelect") || name.equals("CheckBox"))
			{
				return true;
			}
			return false;
		}

		private static String getApiFieldType(String name)
		{
			String type = "string";
			// Order matters because contains("Date") also matches "Date/Time". "Date/Time" is
			// tested first, so DATE_TIME gives "datetime" and DATE gives "date". Names that match
			// no branch, such as Phone, Url or Attachment, keep "string".
			if(name.contains("Numeric"))
			{
				type = "long";
			}
			
			
			else if(name.contains("Decimal") || name.contains("Percentage"))
			{
				type = "double";
			}
			else if(name.contains("Date/Time"))
			{
				type = "datetime";
			}
			else if(name.contains("Date"))
			{
				type = "date";
			}
			else if("MultiSelect".equals(name) || "CheckBox".equals(name))
			{
				type = "multi_select";
			}
			else if("Boolean".equals(name))
			{
				type = "boolean";
			}
			else if("Color".equals(name))
			{
				type = "color";
			}
			else if("Html".equals(name))
			{
				type = "html";
			}
			
			return type;
		}
		
		
		private static String getReportDataTypeId(String name)
		{
			String type = "java.lang.String";
			// Only "Date/Time" maps to Date and only "Decimal" to Double. So DATE and PERCENT fall
			// through to java.lang.String, like every text and pick type.
			if(name.contains("Numeric") || "Refer Entity".equals(name))
			{
				type = "java.lang.Long";
			}
			else if(name.contains("Date/Time"))
			{
				type = "java.util.Date";
			}
			else if(name.contains("Decimal"))
			{
				type = "java.lang.Double";
			}
			else if("Boolean".equals(name))
			{
				type = "java.lang.Boolean";
			}
			return type;
		}
		
		private static String getAdminLabel(String name)
		{
			String type = "Text Field";
			// Percentage shares "Decimal Field". Date and Date/Time are matched by equality, so
			// their order doesn't matter here. Pick, phone, URL, email and color types keep "Text
			// Field".
			if(name.contains("Numeric"))
			{
				type = "Numeric Field";
			}
			
			
			else if(name.contains("Decimal") || name.equals("Percentage"))
			{
				type = "Decimal Field";
			}
			else if("Boolean".equals(name))
			{
				type = "Boolean Field";
			}
			else if("Date/Time".equals(name))
			{
				type = "Date/Time Field";
			}
			else if("Date".equals(name))
			{
				type = "Date Field";
			}
			else if("Attachment".equals(name))
			{
				type = "Attachment Field";
			}
			else if("Html".equals(name))
			{
				type = "HTML Field";
			}
			
			return type;
		}
	}
	
	
}
