/*
 * Carries one report column as public mutable fields with no methods or checks. Strings start null
 * and the three flags start false. lookup_entity is typed Object, so readers cast it to whatever
 * the writer stored.
 */
package com.adventnet.servicedesk.reports.utils;

/**
 * A column a report can show: its id (an API field path such as "status.name"), name, display name
 * and data type (a class name), and how its value is found in an API record (custom-field or group
 * holder, lookup entity and attribute).
 */
public class ColumnData
{
	public String COLUMN_ID;
	public String COLUMN_NAME;
	public String DISPLAY_NAME;
	public String DATA_TYPE;
	public String DISPLAY_STATUS;
	public String URL;
	public String entity_name;
	public String href;
	public String client_meta_info_type;
	public String display_conversion_type;
	public Object lookup_entity;
	public String lookup_entity_attribute;
	public String partial_field_holder;
	public String udf_holder;
	public String group_holder;
	public boolean is_partial_field;
	public boolean contains_partial_field;
	public boolean is_encrypted_field;
}
