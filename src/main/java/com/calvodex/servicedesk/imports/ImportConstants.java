/*
 * Holds the constants shared by the import code. These are the numeric import actions parsed from
 * the client's "import_action" value, and the operation labels that ProcessMappedFields writes
 * into each row result and counts by. It also holds the JSON keys used in import configuration,
 * the results file name and a stream error text.
 */
package com.calvodex.servicedesk.imports;

public class ImportConstants {
    // import actions:
    public static final int ONLY_ADD = 1;
    public static final int ONLY_UPDATE = 2;
    public static final int ADD_OR_UPDATE = 3;
    public static final int DELETE_AND_ADD = 4;
    public static final int IGNORE_DUPLICATE = 5;

    public static final String AGENT = "agent";

    public static final String SAMPLE_FILE_NAME = "sample_file_name";
    public static final String REFER_ENTITY_TO_NOT_CREATE = "refer_entity_to_not_create";
    public static final String ENTITIES_TO_IMPORT = "entities_to_import";
    public static final String NON_IMPORTABLE_FIELDS = "non_importable_fields";
    public static final String ASSOCIATED_ENTITIES = "associated_entities";
    public static final String IMPORT_WITH = "import_with";
    public static final String ROLES = "roles";
    public static final String MANDATORY_FIELDS = "mandatory_fields";


    public static final String IS_SUBENTITY = "is_subentity";
    public static final String UPLOAD_TO = "upload_to";
    public static final String MODULE_DISPLAY_NAME = "module_display_name";
    public static final String DISPLAY_NAME= "display_name";
    public static final String IMPORT_TYPES = "import_types";

    /**
     * Labels stored under "operation" in each row result and matched in the switch that tallies
     * added, updated, ignored and delete-and-added records.
     */
    public static final String UPDATE_OPERATION = "Update";
    public static final String DELETE_AND_ADD_OPERATION = "Delete And Add";
    public static final String ADD_OPERATION = "ADD";
    public static final String IGNORE_DUPLICATE_OPERATION = "IgnoreDuplicate";

    /**
     * Marks a failed row result; the accompanying "error" text is what goes into the Failed
     * Records sheet.
     */
    public static final String FAILURE = "ImportFailed";
    // constant for result file
    public static final String RESULT_FILE_NAME = "Results.xls";

    public static final String INVALID_XLS_SHEET_ERR_MSG = "Your InputStream was neither an OLE2 stream, nor an OOXML stream";

    public static final String IMPORT = "import";
    public static final String IMPORT_MODULE = "import_module";
}
