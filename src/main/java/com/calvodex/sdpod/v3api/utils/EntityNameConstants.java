/*
 * Collects lowercase entity names as string constants that API code can compare against or pass
 * instead of writing literals. The class is final and has a private constructor, so it serves only
 * as a namespace. Values are not all unique: some pairs of constants hold the same string.
 * Near-identical spellings such as requesttemplate and request_template are distinct keys, so
 * choose a constant by its exact value rather than by its name.
 */
package com.calvodex.sdpod.v3api.utils;

public final class EntityNameConstants {

    private EntityNameConstants() {

    }

    // Request Entities
    public static final String MODULE = "module";
    public static final String REQUEST = "request";
    public static final String CHANGE = "change";
    public static final String PURCHASE_ORDER = "purchase_order";
    public static final String SOFTWARE = "software";
    public static final String PURCHASE_REQUEST = "purchase_request";
    /**
     * Spelled without an underscore, so it is a different key from REQUEST_TEMPLATE
     * ("request_template") and REQUEST_TEMPLATES ("request_templates"); equals between any two of
     * them is false.
     */
    public static final String REQUESTTEMPLATE = "requesttemplate";
    public static final String REQUEST_TASK_TEMPLATE = "request_task_template";
    public static final String PROJECT_TASK_TEMPLATE = "project_task_template";
    public static final String LEVEL = "level";
    public static final String MODE = "mode";
    public static final String CATEGORY = "category";
    /**
     * QUEUE holds "group", the same string as GROUP in the next block. Equals on the two is true,
     * and code that branches on the value cannot tell them apart. A switch that lists both
     * constants as case labels will not compile because of the duplicate label.
     */
    public static final String QUEUE = "group";
    public static final String TIMESHEET = "timesheet";
    public static final String SUBCATEGORY = "subcategory";
    public static final String ITEM = "item";
    public static final String IMPACT = "impact";
    public static final String URGENCY = "urgency";
    public static final String PRIORITY = "priority";
    public static final String STATUS = "status";
    public static final String REQUEST_TYPE = "request_type";
    public static final String SITE = "site";
    public static final String SLA = "sla";
    public static final String USER = "user";
    /**
     * The words run together with no underscore, unlike multiword values such as REQUEST_TYPE or
     * SERVICE_CATEGORY.
     */
    public static final String ORGUSER = "orguser";
    public static final String DEPARTMENT = "department";
    public static final String TECHNICIAN = "technician";
    public static final String REQUESTER = "requester";
    public static final String RULE = "rule";
    public static final String SERVICE_CATEGORY = "service_category";

    // Change and common entities
    public static final String GROUP = "group";
    public static final String CAB = "cab";
    public static final String REQUEST_NOTE = "request_note";
    public static final String CHANGE_NOTE = "change_note";
    public static final String NOTE = "note";
    /**
     * Plural form; together with REQUEST_TEMPLATE on the next line and REQUESTTEMPLATE above,
     * these are three different strings.
     */
    public static final String REQUEST_TEMPLATES ="request_templates";
    public static final String REQUEST_TEMPLATE = "request_template";
    /**
     * Equals REQUEST_TEMPLATE + "_" + REQUEST, so "request_template" plus "_request";
     * REQUEST_TEMPLATE_MAINTENANCE is built the same way from MAINTENANCE.
     */
    public static final String REQUEST_TEMPLATE_REQUEST = "request_template_request"; 
    public static final String REQUEST_TEMPLATE_MAINTENANCE = "request_template_maintenance";

    // Project entities
    public static final String PROJECT = "project";
    public static final String TAGS = "tags";
    /**
     * Singular; ATTACHMENTS in the release block holds the plural "attachments", while
     * RELEASE_ATTACHMENT and CHANGE_ATTACHMENT add a module prefix to this singular form.
     */
    public static final String ATTACHMENT = "attachment";
    public static final String CUSTOM_FUNCTION = "custom_function";
    public static final String ARCHIVE_REQUEST = "archive_request";
    public static final String TASK = "task";
    public static final String MILESTONE = "milestone";
    public static final String TASK_DEPENDENCY = "task_dependency";
    public static final String TASK_TEMPLATE = "task_template";
    public static final String MILESTONE_TEMPLATE = "milestone_template";
    public static final String PROJECT_TEMPLATE = "project_template";
    /**
     * Equals TASK_TEMPLATE + "_dependency", in the same way that TASK_DEPENDENCY extends TASK.
     */
    public static final String TASK_TEMPLATE_DEPENDENCY = "task_template_dependency";
    public static final String COMMENT = "comment";
    public static final String PROJECT_STATUS = "project_status";
    public static final String NOTIFICATION_TEMPLATE = "notification_template";
    public static final String REPLY_TEMPLATE = "reply_template";
    public static final String REQUEST_DRAFT = "request_draft";

    // Workflow Constants
    public static final String PLACEHOLDER = "placeholder";
    public static final String WORKFLOW = "workflow";
    public static final String STATEMENT = "statement";
    public static final String CONNECTOR = "connector";
    public static final String WORKFLOW_MODULE = "workflow_module";
    public static final String REQUEST_BUSINESS_RULE_GROUP = "request_business_rule_group";
    public static final String REQUEST_BUSINESS_RULE = "request_business_rule";
    public static final String REQUEST_CUSTOM_TRIGGER = "request_custom_trigger";
    public static final String LIFECYCLE = "lifecycle";
    /**
     * Equals REQUEST + "_" + LIFECYCLE. REQUEST_LIFECYCLE_RULE and REQUEST_RULE_ACTION follow the
     * same "request_" prefix on LIFECYCLE_RULE and RULE_ACTION; for example, "request_" +
     * "rule_action" gives "request_rule_action".
     */
    public static final String REQUEST_LIFECYCLE = "request_lifecycle";
    public static final String LIFECYCLE_DRAFT = "lifecycle_draft";
    public static final String TRANSITION = "transition";
    public static final String TRANSITION_DRAFT = "transition_draft";
    public static final String NODE = "node";
    public static final String WFGROUP = "wfgroup";
    public static final String WFRULE = "wfrule";
    public static final String LIFECYCLE_RULE = "lifecycle_rule";
    public static final String REQUEST_LIFECYCLE_RULE = "request_lifecycle_rule";
    public static final String WFEVENT = "wfevent";
    public static final String WFACTION = "wfaction";
    public static final String RULE_ACTION = "rule_action";
    public static final String REQUEST_RULE_ACTION = "request_rule_action";

    /**
     * The wf action values are single words with no underscore, such as "wfnotificationaction" and
     * "wfslaaction", while WORKFLOW_ACTION has one. Joining other constants with "_" therefore
     * never produces these values.
     */
    public static final String WF_NOTIFICATION_ACTION = "wfnotificationaction";
    public static final String WFNEGATEACTION = "wfnegateaction";
    public static final String WFEXTERNALACTION = "wfexternalaction";
    public static final String WFFIELDUPDATEACTION = "wffieldupdateaction";
    public static final String WFSLAACTION = "wfslaaction";
    public static final String WORKFLOW_ACTION = "workflow_action";

    // Relationship Constants
    public static final String CHANGE_INITIATED_REQUEST = "request_initiated_by_change";

    // Problem
    public static final String PROBLEM = "problem";
    /**
     * Association values start with the module named first: "problem_change_association" here and
     * "change_problem_association" in CHANGE_PROBLEM_ASSOCIATION are two distinct keys.
     */
    public static final String PROBLEM_CHANGE_ASSOCIATION = "problem_change_association";
    public static final String PROBLEM_REQUEST_ASSOCIATION = "problem_request_association";
    public static final String PROBLEM_ARCREQUEST_ASSOCIATION = "problem_arcrequest_association";
    public static final String PROBLEM_TEMPLATE = "problem_template";
    public static final String PROBLEM_CLOSURE_FIELDS = "problem_closure_fields";
    public static final String PROBLEM_NOTE = "problem_note";
    public static final String PROBLEM_NOTIFICATION = "problem_notification";
    public static final String PROJECT_CHANGE_ASSOCIATION = "project_change_association";
    public static final String SOLUTION = "solution";
    public static final String REQUEST_INITIATED_CHANGE = "request_initiated_change";
    public static final String REQUEST_CAUSED_BY_CHANGE = "request_caused_by_change";
    /**
     * Holds "request_initiated_by_change", the same string as CHANGE_INITIATED_REQUEST in the
     * relationship block, so the two are equal. REQUEST_INITIATED_CHANGE two lines up is a
     * different string, with its words in another order.
     */
    public static final String CHANGE_REQUEST_INITIATED_BY_CHANGE = "request_initiated_by_change";
    public static final String CHANGE_PROBLEM_ASSOCIATION = "change_problem_association";
    public static final String CHANGE_PROJECT_ASSOCIATION = "change_project_association";
    public static final String APPROVAL_STATUS = "approval_status";

    //Change
    public static final String CHANGE_TEMPLATE = "change_template";
    public static final String CHANGE_STAGE = "change_stage";
    /**
     * Built from a module name joined to STATUS: CHANGE + "_" + STATUS gives "change_status".
     * PROJECT_STATUS and RELEASE_STATUS follow the same pattern.
     */
    public static final String CHANGE_STATUS ="change_status";
    public static final String CHANGE_ROLE = "change_role";
    public static final String CHANGE_TASK = "change_task";
    public static final String RISK = "risk";
    public static final String REASON_FOR_CHANGE = "reason_for_change";
    public static final String CHANGE_TYPE = "change_type";
    public static final String CLOSURE_CODE = "closure_code";
    public static final String CHANGE_CLOSURE_RULE = "change_closure_rule";
    /**
     * Equals CHANGE + "_" + CLOSURE_CODE; it differs from CLOSURE_CODE two lines up only by that
     * prefix.
     */
    public static final String CHANGE_CLOSURE_CODE = "change_closure_code";

    public static final String UDF_FIELD = "udf_field";
    public static final String OPTION = "option";
    public static final String WFACTIONSUBRULE = "wfactionsubrule";

    //ServiceConstants
    public static final String ANNOUNCEMENT = "announcement";
    public static final String PM_TASKS = "pm_tasks";
    /**
     * The name shortens the last word, but the value spells out "resource_template_associations"
     * in the plural.
     */
    public static final String RESOURCE_TEMPLATE_ASSCN = "resource_template_associations";
    public static final String RESOURCES = "resources";

    //Notification
    public static final String MEDIA = "media";
    public static final String REQUEST_NOTIFICATION = "request_notification";
    public static final String CHANGE_NOTIFICATION = "change_notification";
    public static final String NOTIFICATION = "notification";
    public static final String DRAFT = "draft";

    //ReleaseConstants
    public static final String DOWNTIME = "downtime";
    public static final String RELEASE_ATTACHMENT = "release_attachment";
    public static final String CHANGE_ATTACHMENT = "change_attachment";
    /**
     * Despite the missing underscore in the name, the value is "change_template", identical to
     * CHANGE_TEMPLATE in the change block.
     */
    public static final String CHANGETEMPLATE = "change_template";
    /**
     * Equals USER + "_" + NOTIFICATION_TEMPLATE, so "user_notification_template".
     */
    public static final String USER_NOTIFICATION_TEMPLATE = "user_notification_template";

    // User Config Entities
    public static final String ORG_ROLE = "org_role";
    public static final String COUNTRY = "country";
    public static final String REGION_ROLE_ASSOCIATION = "region_role_association";
    public static final String LIST_VIEW_FILTER = "list_view_filter";
    public static final String TIMEZONE = "timezone";
    public static final String SITE_ROLE_ASSOCIATION = "site_role_association";
    public static final String SUPPORT_GROUP_ROLE_ASSOCIATION = "support_group_role_association";

    // Timer Entities
    public static final String TIMER = "timer";
    public static final String TIMER_STAGE = "timer_stage";
    /**
     * TIMER_STAGE, TIMER_PRE_RULE and TIMER_POST_RULE begin with "timer_", while REQUEST_TIMER and
     * SCHEDULED_TIMER end with "_timer". A prefix test therefore does not catch all timer values.
     */
    public static final String TIMER_PRE_RULE = "timer_pre_rule";
    public static final String TIMER_POST_RULE = "timer_post_rule";
    public static final String REQUEST_TIMER = "request_timer";
    public static final String SCHEDULED_TIMER = "scheduled_timer";

    //Release
    public static final String RELEASE = "release";
    public static final String ATTACHMENTS = "attachments";
    public static final String RELEASE_STAGE = "release_stage";
    public static final String RELEASE_STATUS = "release_status";
    public static final String RELEASE_ROLE = "release_role";
    public static final String RELEASE_TEMPLATE = "release_template";
    /**
     * The value is "downtime_type", without the "release_" prefix that every other RELEASE_
     * constant carries in its value.
     */
    public static final String RELEASE_DOWNTIME_TYPE = "downtime_type";
    public static final String RELEASE_CLOSURE_RULE = "release_closure_rule";
    public static final String RELEASE_APPROVAL_LEVEL = "release_approval_level";
    public static final String RELEASE_APPROVAL = "release_approval";
    public static final String RELEASE_NOTIFICATION = "release_notification";
    public static final String RELEASE_TASK = "release_task";
    public static final String RELEASE_WORKLOG = "release_worklog";
    public static final String RELEASE_NOTE = "release_note";
    /**
     * The value reverses the word order of the name: CHANGE_RELEASE_ASSOCIATION holds
     * "release_change_association", and PROJECT_RELEASE_ASSOCIATION likewise holds
     * "release_project_association".
     */
    public static final String CHANGE_RELEASE_ASSOCIATION = "release_change_association";
    public static final String PROJECT_RELEASE_ASSOCIATION = "release_project_association";
    public static final String APPROVAL = "approval";
    public static final String APPROVAL_LEVEL = "approval_level";
    /**
     * A module word joined to "_" + APPROVAL_LEVEL, the same pattern used by
     * REQUEST_APPROVAL_LEVEL, PURCHASE_APPROVAL_LEVEL and RELEASE_APPROVAL_LEVEL.
     */
    public static final String CHANGE_APPROVAL_LEVEL = "change_approval_level";
    public static final String MAINTENANCE = "maintenance";
    /**
     * Equals REQUEST + "_" + MAINTENANCE.
     */
    public static final String REQUEST_MAINTENANCE = "request_maintenance";
    public static final String BOT_COMMAND = "bot_command";

    // request Approval
    public static final String REQUEST_APPROVAL_LEVEL = "request_approval_level";
    public static final String REQUEST_APPROVAL = "request_approval";
    public static final String CHANGE_APPROVAL = "change_approval";

    // purchase Approval
    public static final String PURCHASE_APPROVAL = "purchase_approval";
    public static final String PURCHASE_APPROVAL_LEVEL = "purchase_approval_level";

    // purchase request Approval
    public static final String PR_APPROVAL = "pr_approval";
    /**
     * Uses the short "pr" form, so it does not equal PURCHASE_REQUEST + "_" + APPROVAL_LEVEL,
     * which would give "purchase_request_approval_level".
     */
    public static final String PR_APPROVAL_LEVEL = "pr_approval_level";
    
    // Custom module
    public static final String CUSTOM_MODULE = "custom_module";
    
    // Entity config
    public static final String SDP_APPROVAL_STATUS = "sdp_approval_status";
    
    // Category config
    public static final String ENTITY_CATEGORY_CONFIG = "entity_category_config";

    
}
