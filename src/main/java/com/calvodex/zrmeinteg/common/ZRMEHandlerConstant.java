/*
 * Holds shared constants for the reporting integration: configuration and parameter key names,
 * schedule and upload status strings, error codes, and filesystem paths built with the platform
 * separator. Most fields are literal constants. A static block fills in the license-dependent
 * labels and the separator-based paths once, when the class is initialized. The MSP license is
 * checked before the SCP license, and any other license falls through to default values. Several
 * literals repeat values used in ReportClientWrapper, such as the module name, the ATKey and
 * CredentialID keys, and the OAuth scope list.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ZRMEHandlerConstant {
    /**
     * Every member is static, so instances hold no state.
     */
    public ZRMEHandlerConstant() {
    }

    /**
     * Boxed Long operation codes 1, 2 and 3; compare them with equals, because == on boxed values
     * works only through the Long cache.
     */
    public static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    /**
     * EVERYAT equals EVERYHOUR + ATSYMBOL, that is "E:" followed by "@", and EVERYHOUR itself ends
     * with COLON.
     */
    public static final String EVERYAT = "E:@";
    public static final String EVERYHOUR = "E:";
    public static final String AT = "At";
    public static final String REPEAT = "Repeat";
    public static final String EMAILID = "EmailID";
    /**
     * Same literal that ReportClientWrapper passes to PKIXPathUtil when it checks for a custom
     * trust store.
     */
    public static final String MODULENAME = "aplusInteg";
    /**
     * ReportClientWrapper.getReportClient reads this key; a null or empty value there switches to
     * the OAuth credentials named by CREDENTIALID.
     */
    public static final String ATKEY = "ATKey";
    public static final String IS_SSO_ENABLED = "isSSOEnabled";
    public static final String ORG_ID = "orgId";
    public static final String FROMDATE = "FromDate";
    public static final String URL = "URL";
    /**
     * These three labels are not final, so any code can reassign them, and later readers see the
     * new text.
     */
    public static String report_server_product_name = "Zoho Analytics";
    public static String zr_email_label = "Zoho Email Id";
    public static String zr_atkey_label = "Auth Token key";
    public static final String ACCOUNTS_URL = "ACCOUNTSURL";
    public static final String ZROP = "ZROP";
    public static final String DAYTIME = "DayTime";
    public static final String EVERYDAY = "EveryDay";
    public static final String ATSYMBOL = "@";
    public static final String COLON = ":";
    public static final String QUERY = "Query";
    public static final String TPLT_EMAILID = "TPLT_EmailID";
    public static final String TPLT_DBKEY = "TPLT_DBKey";
    public static final String DATABASEID = "DBID";
    public static final String NONE = "None";
    public static final long NEGATIVEONE = -1L;
    public static final String APLUSVERSION = "APLUSVersion";
    public static final String APLUSCOMPACTVERSION = "APLUSCompactVersion";
    public static final String EMPTYSTRING = "";
    public static final String HOUR = "Hours";
    public static final String ZRSCHEDULETEMPLATENAME = "ZRScheduleDataUploaderTemplate";
    /**
     * Date-time pattern with a four-digit year, a 24-hour clock (HH) and seconds; date fields are
     * joined by dashes, time fields by colons, with a space between them.
     */
    public static final String STARTDATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RUNNING = "Running";
    public static final String SCHEDULED = "Scheduled";
    public static final String FAILED = "Failed";
    public static final String SUCCESS = "Success";
    public static final String OAUTH_SUCCESS = "OAUTHSUCCESS";
    public static final String TRUNCATEADD = "TRUNCATEADD";
    public static final String UPDATEADD = "UPDATEADD";
    public static final String APPEND = "APPEND";
    public static final String NOT_SCHEDULED = "Not Scheduled";
    public static final int INSTANT_SYNC_FEATURE_LIMIT = 7;
    public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";
    public static final String UPLOAD = "upload";
    public static final String STATUS = "status";
    public static final String ERRORCODE = "errorcode";
    public static final String EXITTIMEVALUE = "Minutes";
    public static final String EVERYMONTH = "EveryMonth";
    public static final String HUGEDATAMONTHLIMIT = "HugeDataMonthLimit";
    public static final String ZRCLEANUPSCHEDULETEMPLATE = "ZRCleanUpScheduleTemplate";
    public static final String ZRCLEANUPSCHEDULE = "ZRCleanUpSchedule";
    public static final String USEPROXY = "USEPROXY";
    public static final String PROXYHOST = "PROXYHOST";
    public static final String PROXYPORT = "PROXYPORT";
    public static final String ZRDATABASENAME = "ZRDatabaseName";
    public static final String CREDENTIALID = "CredentialID";
    public static final String PROXYUSERNAME = "PROXYUSERNAME";
    public static final String PROXYPASSWORD = "PROXYPASSWORD";
    public static final String ME_ASSETEXPLORER_ANALYTICS = "ME AssetExplorer Analytics";
    public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";
    public static final String INITIAL_UPLOAD = "Initial";
    public static final String REGULAR_UPLOAD = "Regular";
    public static final String APLUS_SERVER_URL = "APLUS_SERVER_HOST";
    public static final String INTEGRATED_AP = "INTEGRATED_AP";
    public static final String INTEGRATED_ZA = "INTEGRATED_ZA";
    public static final String PORTAL_IDS = "PORTAL_IDS";
    public static final String API_CALLS_LIMIT = "API_CALLS_LIMIT";
    public static final Long API_CALLS_WAIT_TIME = 60000L;
    /**
     * The network and database-size error codes are Strings while DATABASE_FOUND_ERROR is an int,
     * so comparisons must match the type: equals for the first two, == for the third.
     */
    public static final String NETWORK_CONNECTION_ERROR = "100001";
    public static final String DB_SIZE_LIMIT_ERROR = "6001";
    public static final int DATABASE_FOUND_ERROR = 7103;
    public static final int SCHEDULE_TIME_OUT = 600;
    public static final int REGULAR_SYC_FAILURE_HOURS = 96;
    public static final long LOG_READER_SYNC_INTERVAL = 1L;
    public static final String REPORTS_SUPPORT_MAILID = "ZOHO_SUPPORT_MAILID";
    public static final String ZOHO_REPORT_SUPPORT_MAILID = "support@analytics.example";
    public static final String ZOHO_IMPORT_TIMEZONE = "ZOHO_IMPORT_TIMEZONE";
    public static final String VALUES = "Values";
    public static final String CLEARLISTTIME = "ClearListTime";
    /**
     * Built from File.separator, so this is not a compile-time constant and reading it initializes
     * the class. On Unix it reads "/sync/conf/ZRMEModules.xml" and on Windows
     * "\sync\conf\ZRMEModules.xml", the same value as ZRMEMODULE_REFERENCE_PATH.
     */
    public static final String ZRMEMODULES_XML_FILE_NAME = File.separator + "sync" + File.separator + "conf" + File.separator + "ZRMEModules.xml";
    public static final String ZOHO_CREATEDBYSERVICE = "CreatedByService";
    public static final String ZOHO_AECREATEDBYSERVICE = "AECreatedByService";
    public static final String RECORDING_FW_STATUS = "RecordingFW_Status";
    public static final String COUNT = "Count";
    public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
    public static final String ZR_ERROR_LOG_EMAILID = "errorlog@reports.example";
    public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
    public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int UNKNOWNACTION = 4;
    /**
     * Not final: the static block sets these according to the license, and they can still be
     * reassigned afterwards.
     */
    public static String ZROP_TPLT_EMAILID;
    public static String WORKLOG_MODULE;
    public static String ME_SERVICEDESK_PLUS_ANALYTICS;
    /**
     * Blank finals: the static block must assign each of these exactly once, or the class does not
     * compile.
     */
    public static final String DATABASE_SQL_QUERIES_XML_PATH;
    public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH;
    public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH;
    public static final String CONFIG_RECORDS_TABLES_XML;
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH;
    public static final Set<String> WANTED_PARAMS_FOR_API;
    public static final String UPLOADTOOL_TEMP_FOLDER_PATH;
    public static final String CUSTOMMODULE_JSON_PATH;
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_LINUX;
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS;
    public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH;
    public static final String ZRMEMODULE_COPY_PATH;
    public static final String ZRMEMODULE_COPY_TEMP_PATH;
    public static final String ZRMEMODULE_REFERENCE_PATH;
    public static final String ZRME_NEWMODULES_PATH;
    public static final String ZRME_MIGRATION_PATH;
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH;
    public static final String ZRME_MIGRATION_PROCESSED_PATH;
    public static final String ZRME_POPULATE_ALL_MODULES = "AllModules";
    public static final String ZREPORTS;
    public static final String ZREPORTS_TEMPLATE;
    public static final String ZCREATOR_APLUSQS_CLIENTID = "ZCreatorQS_ClientId";
    public static final String ZCREATOR_APLUSQS_CLIENTSECRET = "ZCreatorQS_CS";
    public static final String ZCREATOR_APLUSQS_REFRESHTOKEN = "ZCreatorQS_RT";
    public static final String OAUTHAUTHURL = "OAUTH_AUTH_URL";
    public static final String OAUTHTOKENURL = "OAUTH_TOKEN_URL";
    public static final String OAUTHSCOPE = "OAUTH_SCOPE";
    public static final String APLUSOAUTHSCOPE = "APLUS_OAUTH_SCOPE";
    public static final String AE_WORKSPACE_DESC = "CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.";
    public static final String APLUSCLOUDOAUTHSCOPE = "APLUSCLOUD_OAUTH_SCOPE";
    public static final String ENABLE_ZAINTEG = "ENABLE_ZA_INTERGRATION";
    /**
     * These two URL paths always begin with a forward slash, whatever File.separator is, unlike
     * the file paths built below.
     */
    public static final String OAUTHAUTHURL_VALUE = "/oauth/v2/auth";
    public static final String OAUTHTOKENURL_VALUE = "/oauth/v2/token";
    public static final String OAUTHSCOPE_VALUE = "ZohoAnalytics.fullaccess.all";
    /**
     * Identical to the scope list ReportClientWrapper passes when no refresh token is available.
     */
    public static final String APLUS_OAUTHSCOPE_VALUE = "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all";
    public static final String APLUSCLOUD_OAUTHSCOPE_VALUE = "MEAplus.fullaccess.all";
    /**
     * Lower-case keys that getReportClient reads from the OAuth credential JSON.
     */
    public static final String CLIENTID = "clientid";
    public static final String CLIENTSECRET = "clientsecret";
    public static final String REFRESHTOKEN = "refreshtoken";
    public static final String ZROAUTHINITURI = "/servlet/OauthServlet?module=aainteg";
    public static final String UDF_FIELD_SUFFIX = "UDF_FIELD_SUFFIX";
    public static final int SSO_APLUSBUILD = 5060;

    static {
        // Reading any non-constant field, such as ZROP_TPLT_EMAILID or one of the paths, runs this
        // block and so queries ServiceDeskUtil for the license; literal final constants are
        // inlined by the compiler and do not run it. MSP is tested first, so if both license
        // checks would return true, the MSP values win.
        if (ServiceDeskUtil.isMSPLicense()) {
            ZROP_TPLT_EMAILID = "msp-template-users@reports.example";
            WORKLOG_MODULE = "WorkLog";
            ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus MSP Analytics";
        } else if (ServiceDeskUtil.isSCPLicense()) {
            ZROP_TPLT_EMAILID = "template@vendor.example";
            WORKLOG_MODULE = "Time Entry";
            ME_SERVICEDESK_PLUS_ANALYTICS = "ME SupportCenter Plus Analytics";
        } else {
            // Any license that is neither MSP nor SCP gets the default template address and
            // product label.
            ZROP_TPLT_EMAILID = "template-users@reports.example";
            WORKLOG_MODULE = "WorkLog";
            ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus Analytics";
        }

        // On Unix this yields "/uploadtool/conf/database_sql_queries.xml"; the reference path
        // below uses the same file name under "/reference".
        DATABASE_SQL_QUERIES_XML_PATH = File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_sql_queries.xml";
        DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = File.separator + "reference" + File.separator + "database_sql_queries.xml";
        // Unlike most paths here, this one and both script paths begin with "zreports" and no
        // leading separator, e.g. "zreports/uploadtool/conf/common_params.conf" on Unix.
        UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
        CONFIG_RECORDS_TABLES_XML = File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";
        UPLOADTOOL_UPLOAD_STATUS_XML_PATH = File.separator + "uploadtool" + File.separator + "uploadstatus" + File.separator + "uploadstatus.xml";
        // Nineteen parameter names, including the values of ZOHO_SKIP_SYSTEMTABLE_CHECK,
        // REPORTS_SUPPORT_MAILID and ZOHO_IMPORT_TIMEZONE; contains checks are exact and
        // case-sensitive, and iteration order does not follow the list.
        WANTED_PARAMS_FOR_API = new HashSet<>(Arrays.asList("ZOHO_DELIMITER", "ZOHO_SKIP_SYSTEMTABLE_CHECK", "ZOHO_MATCHING_COLUMNS", "ZOHO_SUPPORT_MAILID", "ZOHO_CREATE_TABLE", "ZOHO_SKIPTOP", "DBOWNER_EMAIL_ADDRESS", "ZOHO_UPDATE_NULL_FOR_NEGATIVEVALUE", "ZOHO_DATE_FORMAT", "ZOHO_FILE_ENCODING", "ZOHO_CANOVERRIDE", "ZOHO_UPLOADTOOL", "ZOHO_QUOTED", "ZOHO_AUTO_IDENTIFY", "ZOHO_SELECTED_COLUMNS", "USER_EMAIL_ADDRESS", "ZOHO_ON_IMPORT_ERROR", "ZOHO_IMPORT_TIMEZONE", "ZOHO_COMMENTCHAR"));
        UPLOADTOOL_TEMP_FOLDER_PATH = File.separator + "uploadtool" + File.separator + "temp";
        CUSTOMMODULE_JSON_PATH = File.separator + "sync" + File.separator + "conf" + File.separator + "custommodule.json";
        // The Linux and Windows script paths differ only in the .sh and .bat extensions.
        UPLOADTOOL_SCRIPT_FILE_PATH_LINUX = "zreports" + File.separator + "uploadtool" + File.separator + "bin" + File.separator + "UploadFromDB.sh";
        UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS = "zreports" + File.separator + "uploadtool" + File.separator + "bin" + File.separator + "UploadFromDB.bat";
        UPLOADTOOL_CONNECTION_PARAMS_PATH = File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_connection_params.conf";
        // The temp file sits in the same reference folder as the copy, and its name differs only
        // by the _temp suffix.
        ZRMEMODULE_COPY_PATH = File.separator + "reference" + File.separator + "ZRMEModulesCopy.xml";
        ZRMEMODULE_COPY_TEMP_PATH = File.separator + "reference" + File.separator + "ZRMEModulesCopy_temp.xml";
        ZRMEMODULE_REFERENCE_PATH = File.separator + "sync" + File.separator + "conf" + File.separator + "ZRMEModules.xml";
        ZRME_NEWMODULES_PATH = File.separator + "newmodules";
        ZRME_MIGRATION_PATH = File.separator + "migration";
        // Each processed folder is nested one level under its parent path, e.g.
        // "/newmodules/processed" and "/migration/processed" on Unix.
        ZRME_NEWCHANGES_PROCESSED_PATH = File.separator + "newmodules" + File.separator + "processed";
        ZRME_MIGRATION_PROCESSED_PATH = File.separator + "migration" + File.separator + "processed";
        ZREPORTS = File.separator + "zreports";
        // Equals ZREPORTS followed by the separator and "reference", e.g. "/zreports/reference" on
        // Unix.
        ZREPORTS_TEMPLATE = File.separator + "zreports" + File.separator + "reference";
    }
}
