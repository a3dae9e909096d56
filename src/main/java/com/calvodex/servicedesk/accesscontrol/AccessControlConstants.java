/*
 * Shared string keys for access control: entity type names compared in getAllowedIds, the field
 * names read from each permission object, and the key of the technician placeholder.
 */
package com.calvodex.servicedesk.accesscontrol;

/**
 * Includes access control Constants
 */
public class AccessControlConstants {

    public static final String USER = "user";
    public static final String ORG_ROLE = "org_role";
    public static final String ROLE = "role";
    public static final String SUPPORT_GROUP = "support_group";
    public static final String USER_GROUP = "user_group";

    public static final String REFERENCE_TYPE = "reference_type";
    public static final String REFERENCE_ID = "reference_id";

    public static final String ALL_TECH = "all_tech";

}
