/*
 * Defines the exporter key prefixes and a separator for composing and recognising request keys.
 * getKey joins a prefix and a parameter with KEY_SEPERATOR, and getReportExportKey recovers the
 * prefix only if it is one of the registered EXPORTER_KEYS.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.ArrayList;

/**
 * Report Exporter Keys
 * eg:
 * getKey(EXPORTER_KEY_GROUP_BY, "Account") gives "GroupHeader"+KEY_SEPERATOR+"Account";
 * it is used to identify the keys from request
 * by checking with exporter keys
 * by splitting with KEY_SEPERATOR
 *
 */
public class ReportExporterConstants {
    public static final String KEY_SEPERATOR = "_&_&_ReportExporterConstants_&_&_";
    public static final String EXPORTER_KEY_GROUP_BY = "GroupHeader";

    public static final String EXPORTER_KEY_REPORT_COLUMN = "ReportColumnDetails";

    public static final String EXPORTER_KEY_REPORT_COLUMN_HEADER = "ReportColumnHeader";

    public static final String EXPORTER_KEY_REPORT_ORG_NAME = "OrgName";
    public static final String EXPORTER_KEY_REPORT_TOTAL_RECORDS = "ReportTotalRecords";
    public static final String EXPORTER_KEY_REPORT_GENERATED_BY = "ReportGeneratedBy";
    public static final String EXPORTER_KEY_REPORT_TITLE = "ReportTitle";



    /**
     * No checks are made, so a null argument ends up in the key as the text "null".
     */
    public static String getKey(String exporterKey, String param) {
        return exporterKey + KEY_SEPERATOR + param;
    }

    /**
     * Lookup list for getReportExportKey; a new prefix constant must also be added in the static
     * block, or keys built from it are not recognised.
     */
    public static final ArrayList<String> EXPORTER_KEYS = new ArrayList<>();

    static {
        EXPORTER_KEYS.add(EXPORTER_KEY_GROUP_BY);
        EXPORTER_KEYS.add(EXPORTER_KEY_REPORT_COLUMN);
        EXPORTER_KEYS.add(EXPORTER_KEY_REPORT_COLUMN_HEADER);
        EXPORTER_KEYS.add(EXPORTER_KEY_REPORT_ORG_NAME);
        EXPORTER_KEYS.add(EXPORTER_KEY_REPORT_TOTAL_RECORDS);
        EXPORTER_KEYS.add(EXPORTER_KEY_REPORT_GENERATED_BY);
        EXPORTER_KEYS.add(EXPORTER_KEY_REPORT_TITLE);

    }


    /**
     * Returns the text before the first separator if it is a registered prefix, otherwise an empty
     * string. For example, "GroupHeader" plus the separator plus "Account" gives "GroupHeader". A
     * key with no separator is compared as a whole, and a null key throws NullPointerException.
     */
    public static String getReportExportKey(String key) {
        if (EXPORTER_KEYS.contains(key.split(KEY_SEPERATOR)[0])) {
            return key.split(KEY_SEPERATOR)[0];
        } else {
            return "";
        }
    }

}
