/*
 * Gathers the constant keys and lookup tables used by the additional-field code. These include
 * lower-case key strings such as "module" and "field_shareable", which AssociationUDFAgent reads
 * from JSON objects, and upper-case column-style strings. Eight lists sort CustomFieldType values
 * into data kinds, and the two static blocks fill four more collections when the class
 * initializes. Lists built with Arrays.asList are fixed-size, so add or remove on them throws
 * UnsupportedOperationException. The ArrayList, HashMaps and BidiMap are ordinary mutable
 * collections, and every caller shares them through their public static fields.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.common.util.CustomModuleConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class AdditionalFieldConstants {

    /**
     * Values in this run are snake_case key strings, and matching is done on the value, not the
     * constant name; for example ARC_CURRENT_TABLES holds archived_request_current_tables.
     */
    public static final String IDS = "ids";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String INDEX = "index";
    public static final String TABLE_NAME = "table_name";
    public static final String FIELD_TYPES = "field_types";
    public static final String AGENT = "agent";
    public static final String LICENSE_MODULE = "license_module";
    public static final String ENTITIES_TO_REFER = "entities_to_refer";
    public static final String SAVE_SELECTABLE_VALUE_AS_TEXT = "save_selectable_value_as_text";
    public static final String GENERAL = "general";
    public static final String ALLOW_OPTIONS_ADDITIONAL_ATTRIBUTE = "allow_options_additional_attribute";
    /**
     * The four per-type option limit keys name the four selectable types listed in
     * SELECTABLE_FIELD_TYPES; only checkbox and multi-select, the two types in
     * MULTI_SELECT_FIELD_TYPES, also get a maximum-allowed-to-select key.
     */
    public static final String PICKLIST_OPTIONS_LIMIT = "picklist_options_limit";
    public static final String RADIO_OPTIONS_LIMIT = "radio_options_limit";
    public static final String CHECKBOX_OPTIONS_LIMIT = "checkbox_options_limit";
    public static final String MULTI_SELECT_OPTIONS_LIMIT = "multi_select_options_limit";
    public static final String MAX_CHECKBOX_OPTIONS_ALLOWED_TO_SELECT = "max_checkbox_options_allowed_to_select";
    public static final String MAX_MULTI_SELECT_OPTIONS_ALLOWED_TO_SELECT = "max_multi_select_options_allowed_to_select";
    public static final String ROLES = "roles";
    public static final String OPTIONS_HAS_IMAGE = "options_has_image";
    public static final String SLINE_CHAR_LIMIT = "sline_char_limit";
    public static final String MLINE_CHAR_LIMIT = "mline_char_limit";
    public static final String DISPLAY_NAME_CHAR_LIMIT = "display_name_char_limit";
    public static final String ADDITIONAL_ENTITIES_FOR_COLUMN_CREATION = "additional_entities_for_column_creation";
    public static final String ADDITIONAL_ATTRIBUTES = "additional_attributes";
    public static final String OPTIONS_ADDITIONAL_ATTRIBUTE_CONFIG = "options_additional_attribute_config";
    public static final String PICTURES = "pictures";
    public static final String PRECISION = "precision";
    public static final String USE_NEW_API_NAME_FORMAT = "use_new_api_name_format";
    public static final String CURRENT_TABLES = "current_tables";
    public static final String CURRENT_MULTI_SELECT_TABLES = "current_multi_select_tables";
    public static final String ARC_CURRENT_TABLES = "archived_request_current_tables";
    public static final String ARC_CURRENT_MULTI_SELECT_TABLES = "archived_request_current_multi_select_tables";
    public static final String ADD_FIELD_TO_MICKEY_CLIENT_LIST_VIEW = "add_field_to_mickey_list_view";
    public static final String MICKEY_CLIENT_VIEW_NAME = "mickey_client_view_name";
    public static final String MAX_OPTION_NAME_CHAR_LIMIT = "max_option_name_char_limit";


    public static final String UDF_FIELD = "udf_field";
    public static final String OPTION = "option";
    public static final String COLUMN_NAME = "column_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String ADMIN_LABEL = "admin_label";
    public static final String DESCRIPTION = "description";
    public static final String FIELD_TYPE = "field_type";
    public static final String FIXED_LENGTH = "fixed_length";
    public static final String ONLY_NUMERIC = "only_numeric";
    public static final String DEFAULT_VALUE = "default_value";
    public static final String IS_PII = "is_pii";
    public static final String IS_ENCRYPTED = "is_encrypted";
    public static final String CATEGORY = "category";
    public static final String ENTITY_CATEGORY = "entity_category";
    public static final String REFERENCE_ENTITY = "reference_entity";
    public static final String REFERENCE_ENTITY_ALLOWED = "reference_entity_allowed";
    public static final String REFER_FIELD = "refer_field";
    public static final String FIELD_GROUP = "field_group";
    public static final String FK_CONSTRAINT = "fk_constraint";
    public static final String CRITERIA = "criteria";
    public static final String MODULE = "module";
    public static final String IS_UDF = "is_udf";
	public static final String STATUS = "status";

	public static final String DRAFT = "draft";
	public static final String PUBLISHED = "published";
	public static final String ENTITY_STATUS = "entity_status";
	public static final String UDF_FOR_WITH_SUSPENDED = "details_page";
	public static final String SUSPENDED = "suspended";


	public static final String RETRIED = "retired";
	public static final String INTERNAL_NAME="internal_name";


    public static final String OPTIONS = "options";
    public static final String TYPE_WISE_COUNT = "type_wise_count";
    public static final String TOTAL_FIELDS = "total_fields";
    public static final String MAX_FIELDS = "max_fields";
    public static final String LIST_INFO = "list_info";
    public static final String SEARCH_CRITERIA = "search_criteria";
    public static final String AVAILABLE_FIELDS = "available_fields";
    public static final String MAX_COLUMNS = "max_columns";

    public static final String CURRENT_TABLE = "current_table";
    public static final String CURRENT_MULTISELECT_TABLE = "current_multiselect_table";


    public static final String REPORT_SUBMODULES = "report_submodules";
    public static final String RTA_TABLE = "rta_table";


    /**
     * The four foreign-key action names; FK_CONSTRAINTS below gives each one its integer code, and
     * that code does not follow this declaration order.
     */
    public static final String RESTRICT = "restrict";
    public static final String CASCADE = "cascade";
    public static final String SET_DEFAULT = "set_default";
    public static final String SET_NULL = "set_null";

    public static final String BASE_TABLE = "base_table";

    public static final String PK_COLUMN = "pk_column";

    public static final String CAN_BE_REFERRED = "can_be_referred";

    public static final String FIELD = "field";

    public static final String MAX_RANGE = "max_range";
    public static final String MIN_RANGE = "min_range";




    public static final String PREV_VALUE = "previous_value";
    public static final String CURRENT_VALUE = "current_value";

    public static final String PII_ENABLED = "pii_enabled";
    public static final String ENCRYPT_ENABLED = "encrypt_enabled";
    public static final String FIELD_SHAREABLE = "field_shareable";

    public static final String TOTAL = "total";
    public static final String AVAILABLE_COUNT = "available";
    public static final String USED_COUNT = "used";
    public static final String MAX_LIMIT = "max_limit";

    public static final String SORT_ORDER = "sort_order";

    public static final String OPTION_ENTITY = "option_entity";
    public static final String DELETED = "deleted";

    /**
     * Unlike the surrounding keys, this value is upper case with a leading underscore, so it
     * cannot equal any other string value declared in this class.
     */
    public static final String PARTIAL_DATA = "_UDF_PARTIAL_DATA";
    public static final String REFERENCE_ENTITY_PREVIEW = "reference_entity_preview";
    public static final String FIELD_STATUS = "field_status";

    /**
     * These values are upper case except PICKLISTID, whose value is the mixed-case PickListID, so
     * a case-sensitive lookup must use exactly that spelling; ATTRIBUTE_1 to ATTRIBUTE_5 are also
     * gathered into ADDITIONAL_ATTRIBUTES_COLUMNS.
     */
    public static final String PICKLISTID = "PickListID";
    public static final String TABLENAME = "TABLENAME";
    public static final String COLUMNNAME = "COLUMNNAME";
    public static final String FIELD_ID = "FIELD_ID";
    public static final String VALUE = "VALUE";
    public static final String VALUE_INDEX = "VALUE_INDEX";
    public static final String IS_DELETED = "IS_DELETED";
    public static final String ATTRIBUTE_1 = "ATTRIBUTE_1";
    public static final String ATTRIBUTE_2 = "ATTRIBUTE_2";
    public static final String ATTRIBUTE_3 = "ATTRIBUTE_3";
    public static final String ATTRIBUTE_4 = "ATTRIBUTE_4";
    public static final String ATTRIBUTE_5 = "ATTRIBUTE_5";
    public static final String MEDIAID = "MEDIAID";


    public static final String UDF_REFER_ENTITY_FIELDS  = "udf_refer_entity_fields";
    public static final String OPTION_INDEX = "option_index";

    /**
     * These group key names run parallel to the *_FIELD_TYPES lists below, for example
     * NUMERIC_FIELDS and NUMERIC_FIELD_TYPES, but nothing in this class links a key to its list.
     */
    public static final String DATE_FIELDS = "date_fields";
    public static final String ATTACHMENT_FIELDS = "attachment_fields";
    public static final String LARGE_TEXT_FIELDS = "large_text_fields";
    public static final String BOOLEAN_FIELDS = "boolean_fields";

    public static final String SINGLE_SELECT_FIELDS = "single_select_fields";
    public static final String MULTI_SELECT_FIELDS = "multi_select_fields";

    public static final String NUMERIC_FIELDS = "numeric_fields";
    public static final String TEXT_FIELDS = "text_fields";

    /**
     * No CustomFieldType appears in more than one of these eight lists, so a type found by
     * contains in one list is never found in another; whether every enum value is covered depends
     * on the enum itself.
     */
    public static final List<CustomModuleConstants.CustomFieldType> NUMERIC_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.NUMERIC, CustomModuleConstants.CustomFieldType.DECIMAL, CustomModuleConstants.CustomFieldType.PERCENT);

    public static final List<CustomModuleConstants.CustomFieldType> TEXT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.SINGLE_LINE, CustomModuleConstants.CustomFieldType.PHONE, CustomModuleConstants.CustomFieldType.EMAIL, CustomModuleConstants.CustomFieldType.URL, CustomModuleConstants.CustomFieldType.COLOR);

    public static final List<CustomModuleConstants.CustomFieldType> DATE_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.DATE_TIME, CustomModuleConstants.CustomFieldType.DATE);

    public static final List<CustomModuleConstants.CustomFieldType> ATTACHMENT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.ATTACHMENT);

    public static final List<CustomModuleConstants.CustomFieldType> LARGE_TEXT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.MULTI_LINE, CustomModuleConstants.CustomFieldType.HTML);

    public static final List<CustomModuleConstants.CustomFieldType> BOOLEAN_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.BOOLEAN);

    /**
     * These two groups hold enum constants, while SELECTABLE_FIELD_TYPES and CHANGEABLE_FIELDS_MAP
     * use display strings such as "Pick List", so the two forms cannot be compared directly.
     */
    public static final List<CustomModuleConstants.CustomFieldType> SINGLE_SELECT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.PICK_LIST, CustomModuleConstants.CustomFieldType.RADIO);

    public static final List<CustomModuleConstants.CustomFieldType> MULTI_SELECT_FIELD_TYPES = Arrays.asList(CustomModuleConstants.CustomFieldType.MULTI_SELECT, CustomModuleConstants.CustomFieldType.CHECK_BOX);




    /**
     * Filled in the first static block in order, so index 0 holds ATTRIBUTE_1 and index 4 holds
     * ATTRIBUTE_5, giving a size of five.
     */
    public static final List<String> ADDITIONAL_ATTRIBUTES_COLUMNS = new ArrayList<>();
    /**
     * Pairs are symmetric: "Pick List" maps to "Radio" and back, and "MultiSelect" maps to
     * "CheckBox" and back, so looking up the result of a lookup returns the original key; any
     * string outside those four gives null.
     */
    public static final Map<String, String> CHANGEABLE_FIELDS_MAP = new HashMap<>(4);

    /**
     * A BidiMap keeps keys and values unique in both directions, so getKey("cascade") returns 1
     * just as get(1) returns "cascade"; putting an existing value under a new key drops its old
     * key.
     */
    public static final BidiMap<Integer, String> FK_CONSTRAINTS = new DualHashBidiMap();

    static {
        // Codes are 0 restrict, 1 cascade, 2 set_null and 3 set_default; 2 and 3 reverse the
        // declaration order of SET_DEFAULT and SET_NULL, so stored codes must be translated
        // through this map.
        FK_CONSTRAINTS.put(0,RESTRICT);
        FK_CONSTRAINTS.put(1,CASCADE);
        FK_CONSTRAINTS.put(2,SET_NULL);
        FK_CONSTRAINTS.put(3,SET_DEFAULT);

        CHANGEABLE_FIELDS_MAP.put("Pick List","Radio");
        CHANGEABLE_FIELDS_MAP.put("MultiSelect","CheckBox");
        CHANGEABLE_FIELDS_MAP.put("Radio","Pick List");
        CHANGEABLE_FIELDS_MAP.put("CheckBox","MultiSelect");

        ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_1);
        ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_2);
        ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_3);
        ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_4);
        ADDITIONAL_ATTRIBUTES_COLUMNS.add(ATTRIBUTE_5);
    }
    /**
     * Initialized in textual order after the first static block; its four strings are exactly the
     * keys of CHANGEABLE_FIELDS_MAP.
     */
    public static final List<String> SELECTABLE_FIELD_TYPES = java.util.Arrays.asList("Pick List", "Radio", "MultiSelect", "CheckBox");

    /**
     * Values are dotted keys sharing the prefix admin.udf.additional.attribute; the keys mix two
     * hyphenated literals with four constants whose values use underscores, such as sort_order.
     */
    public static final Map<String,String> DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME = new HashMap<>();

    static {
        // Lookups must use "max-len" and "min-len" with hyphens; an underscore form such as
        // max_len returns null.
        DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("max-len", "admin.udf.additional.attribute.max.len");
        DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put("min-len","admin.udf.additional.attribute.min.len");
        DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put(PRECISION,"admin.udf.additional.attribute.precision");
        DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put(SORT_ORDER,"admin.udf.additional.attribute.sort.order");
        DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put(MIN_RANGE,"admin.udf.additional.attribute.min.range");
        DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.put(MAX_RANGE,"admin.udf.additional.attribute.max.range");

    }
}
