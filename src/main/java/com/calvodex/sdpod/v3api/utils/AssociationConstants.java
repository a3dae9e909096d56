/*
 * Holds the fixed strings for treating associations as entities: a type key, a category and an
 * entity name, prefixes for association entity and table names, and the column names of an
 * association table. The private constructor stops the class from being instantiated.
 */
package com.calvodex.sdpod.v3api.utils;

public class AssociationConstants {

    private AssociationConstants() {
    }

    public static final String ASSOCIATION_TYPE = "association_type";

    public static final String ASSOCIATION_CATEGORY = "association";

    public static final String ASSOCIATION_ENTITY_TYPE = "Association";

    public static final String ASSOCIATION_ENTITY_PREFIX = "association_";

    public static final String ASSOCIATION_TABLE_NAME_PREFIX = "Association_";

    public static final String ASSOCIATION_TABLE_PK_COL = "INSTANCE_ID";

    public static final String ASSOCIATION_TABLE_SOURCE_COL = "SOURCE_INSTANCE_ID";

    public static final String ASSOCIATION_TABLE_DESTINATION_COL = "DESTINATION_INSTANCE_ID";

    public static final String ASSOCIATION_TABLE_ASSOCIATION_TYPE_COL = "ASSOCIATION_TYPEID";

    public static final String ASSOCIATION_TABLE_MODULE_REL_COL = "MODULERELATIONSHIP_ID";

    public static final String PKVALUE = "pkValue";

}
