/*
 * Supplies the per-category rules that additional (user-defined) fields follow, each read from
 * AdditionalFieldUtil configuration keyed by the category name given at construction. It validates
 * display and option name lengths, chooses the database table and column type for a new field's
 * column, reports option limits, checks uniqueness and soft-deletes a field by updating its
 * ColumnAliases status. After a field is added, deleted or renamed, it can mirror the change into
 * a client list view through CMDBUtil. The only state is the immutable category string, so one
 * instance can serve many calls without any required call order.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultUDFAgent implements AdditionalFieldAgent{
    /**
     * Key for most getConfig lookups here. isUniqueField and validateOptionNameLength instead use
     * the category name stored on the bean.
     */
    private final String category;
    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    public DefaultUDFAgent(String category){
        this.category = category;
    }

    @Override
    public void validateDisplayName(EntityBeanObject currentBean) throws Exception{
 			// The limit is re-read and parsed on every call, so a non-numeric config value fails
 			// with a NumberFormatException. Example: with a limit of "100", a 101-character name
 			// throws and passes the limit as the message argument.
 			if(currentBean.getString("display_name").length()>Integer.parseInt(AdditionalFieldUtil.getConfig(this.category,"display_name_char_limit").toString())){
				 throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode()),new Object[]{AdditionalFieldUtil.getConfig(this.category,"display_name_char_limit")},APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode(),(JSONObject) null);
			 }
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        String fieldTypeStr = udfBean.getString("field_type");
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);

        String tableName = null;
        // Only HTML fields consult the configured rich-text table. A null config value leaves
        // tableName null, so the category's regular tables are used below.
        if (fieldType == CustomModuleConstants.CustomFieldType.HTML) {
            tableName = (String) AdditionalFieldUtil.getConfig(this.category, "rta_table");
            //to handle mdh
            if(tableName != null && !tableName.isEmpty()){
                // The configured name is passed through MDHSettings before use, and only when it
                // is non-empty.
                tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
            }
        }
        if (tableName == null) {
            // Checkbox and multi-select values go to the category's separate multiselect table;
            // every other type uses current_table.
            boolean isMultiSelect = (CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType);
            EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
            EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler)  Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());
            tableName = isMultiSelect ? categoryConfigBean.optString("current_multiselect_table") : (categoryConfigBean.optString("current_table"));
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // Rollover is checked only when the table has metadata. Once the column count hits the
            // category's max_columns, the next table name is computed and then saved to the
            // category config, so later calls start from the new table.
            if (tableDef != null && AdditionalFieldUtil.isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(), categoryBean.getInt("max_columns"))) {
                tableName = AdditionalFieldUtil.getNextUDFTableName(tableName, isMultiSelect, categoryBean.getString("name"), categoryBean.getInt("max_columns"));
                AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(), tableName, isMultiSelect);
            }
        }
        LOGGER.log(Level.INFO, "additional field table for column creation: " + tableName);
        return tableName;
    }

    @Override
    public String getColumnDataType(EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType fieldType, Boolean saveAsText, String tableName) throws Exception {
        // Encryption takes precedence over saveAsText. Example: a pick list with no
        // reference_entity and saveAsText true gets CHAR, but the same field with is_encrypted set
        // gets SCHAR.
        String dataType = fieldType.getDBDataType();
        if (udfBean.optBoolean("is_encrypted")) {
            dataType = "SCHAR";
        } else if (fieldType.isSelectable() && udfBean.isNull("reference_entity") && saveAsText) {
            dataType = "CHAR";
        }
        return dataType;
    }

    @Override
    public String changeUDFTableForColumnCreation(String udfTable, EntityBeanObject udfBean) throws Exception {
    // Returns the table chosen by getUDFTable unchanged.
    return udfTable;
    }

    @Override
    public int getMaxOptionsAllowedLimit(CustomModuleConstants.CustomFieldType fieldType) {
        // Each option count limit comes from a category config key; any field type other than
        // these four returns 0.
        switch (fieldType) {
            case CHECK_BOX:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(this.category, "checkbox_options_limit")));
            case MULTI_SELECT:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(this.category, "multi_select_options_limit")));
            case RADIO:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(this.category, "radio_options_limit")));
            case PICK_LIST:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(this.category, "picklist_options_limit")));
            default:
                return 0;
        }
    }

    @Override
    public int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType fieldType) {
        // Only checkbox and multi-select fields have a selection cap; every other type returns 0.
        if (fieldType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX)) {
            return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(this.category, "max_checkbox_options_allowed_to_select")));
        } else if (fieldType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT)) {
            return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(this.category, "max_multi_select_options_allowed_to_select")));
        }
        return 0;
    }

    @Override
    public void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception {
        AdditionalFieldUtil.validateAdditionalAttributes(additionalAttributeConfig, option);
    }

    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        // isUniqueField calls this on the agent resolved for the bean's category, so this return
        // value turns on the display-name check.
        return true;
    }

    @Override
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
        // Looks up the integer key for the bean's fk_constraint name in FK_CONSTRAINTS; tableName
        // plays no part.
        return (Integer) AdditionalFieldConstants.FK_CONSTRAINTS.getKey(udfBean.getString("fk_constraint"));
    }

    @Override
    public boolean isReportEntryNeededForReferEntityField(Long reportId, CustomModuleConstants.CustomFieldType customFieldType) throws Exception {
        // Multi-valued types (checkbox, multi-select) return false; every other type returns true.
        if (!CustomModuleConstants.CustomFieldType.CHECK_BOX.equals(customFieldType) && !CustomModuleConstants.CustomFieldType.MULTI_SELECT.equals(customFieldType)) {
            return true;
        }
        return false;
    }

    @Override
    public List<String> getExtraTablesForColumnCreation(EntityBeanObject udfBean){
        return AdditionalFieldUtil.getExtraTablesForColumnCreation(this.category, udfBean.getString("table_name"));
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent event){
        // The whole list-view sync is gated by a per-category boolean flag read as a string.
        if(Boolean.parseBoolean(AdditionalFieldUtil.getConfig(this.category, "add_field_to_mickey_list_view").toString())){
            try{
                String clientViewName = (String) AdditionalFieldUtil.getConfig(this.category, "mickey_client_view_name");
                // On delete there is no new bean, so the old read-only bean supplies the column
                // and display names.
                EntityBeanObject udfBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
                String columnName = udfBean.optString("column_name");
                String displayName = udfBean.optString("display_name");
                boolean isDateTime = false;
                // Date/time columns are recognised by comparing field_type with "Date/Time",
                // ignoring case.
                if(((String)udfBean.get("field_type")).equalsIgnoreCase("Date/Time")){
                    isDateTime = true;
                }
                // Add inserts the column and delete removes it. Any other event only renames the
                // column, and only when display_name is among the changed values.
                if(event.getType().equals(EventType.ADD)){
                    CMDBUtil.getInstance().addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName(clientViewName), columnName, displayName, true, isDateTime, false);
                }else if(event.getType().equals(EventType.DELETE)){
                    CMDBUtil.getInstance().deleteColumnInMCView(MDHSettings.getInstance().getPortalViewName(clientViewName), columnName);
                }else if(event.differingValues.containsKey("display_name")){
                    CMDBUtil.getInstance().updateMickeyColumnName(MDHSettings.getInstance().getPortalViewName(clientViewName), columnName, displayName);
                }

            }catch(Exception exception){
                // Failures are logged and not rethrown, so a view-sync error never reaches the
                // field operation's caller.
                LOGGER.log(Level.SEVERE, "Unexpected error occurred in adding additional fields to mickey client list view", exception);
            }
        }
    }

    @Override
    public void markAsDelete(EntityBeanObject fieldObj, String status) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Soft delete: only the STATUS of the ColumnAliases row whose id equals the field bean's
        // id is changed, and the row stays in place.
        UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
        updateQuery.setUpdateColumn("STATUS", AdditionalFieldUtil.getFieldStatusId(status));
        updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"),fieldObj.getId(),QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(updateQuery);
        // Records the new status on the current API request so later steps in the same request can
        // read it.
        apiRequest.setTransientValue("field_status",status);
    }

    @Override
    public int getMaxFieldCount(EntityBeanObject categoryConfigBean, EntityBeanObject udfBean){
        // Taken from the category config alone; udfBean is not consulted.
        return categoryConfigBean.getInt("max_fields");
    }

    @Override
    public String getBaseEntity(JSONObject categoryObj) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EntityDefinition"));
        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition","ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition","API_NAME"));

        Criteria criteria = new Criteria(Column.getColumn("EntityDefinition","CATEGORY_ID"),categoryObj.get("id"),QueryConstants.EQUAL);
        // Restricting to PARENT_ID null selects the category's top-level entity definition.
        criteria = criteria.and(new Criteria(Column.getColumn("EntityDefinition","PARENT_ID"),null,QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);

        // Returns API_NAME from the first matching row.
        return (String) DataAccessUtil.getInstance().get(selectQuery).getFirstValue("EntityDefinition","API_NAME");

    }

    @Override
    public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception {
        // Same category-config lookup that getUDFTable performs, keyed by the bean's category id.
        return  ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(udfBean.getEntityBeanObject("category").getId());
    }

    @Override
    public boolean isUniqueField(Map<String, FieldDiff> diff, EntityBeanObject currentBean, Entity entity) throws Exception{ //No I18N
        // display_name and category are checked together, so the same display name may appear in
        // different categories.
        List<Field> uniqueFields = new ArrayList<>();
        uniqueFields.add(EntityFields.getFieldByName(entity, "display_name"));
        uniqueFields.add(EntityFields.getFieldByName(entity, "category"));

        String category = currentBean.getEntityBeanObject("category").getString("name");
        // The agent is resolved from the bean's own category, which may differ from this
        // instance's category.
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);

        boolean shouldDisplayNameBeUnique = udfAgent.shouldDisplayNameBeUnique(currentBean);
        boolean useNewAPIName = Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(category, "use_new_api_name_format")));

        if(shouldDisplayNameBeUnique) {
            EntityBeanUtil.checkCombinedUniqueFields(entity,currentBean,diff,uniqueFields,false);
        }

        // With the new API-name format, name and category must also be unique together. Otherwise
        // name is removed from the bean before it goes further.
        if(useNewAPIName) {
            uniqueFields = new ArrayList<Field>();
            uniqueFields.add(EntityFields.getFieldByName(entity,"name"));
            uniqueFields.add(EntityFields.getFieldByName(entity,"category"));
            EntityBeanUtil.checkCombinedUniqueFields(entity,currentBean,diff,uniqueFields,false);
        }
        else {
            currentBean.remove("name");
        }

        // Conflicts are left to checkCombinedUniqueFields; this method returns true on every path
        // that completes.
        return true;
    }

    @Override
    public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject categoryBean) throws Exception {
        // Recounts fields for the category by id; udfBean plays no part in the count.
        AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId(),null);
    }

    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String context) {

            Object fieldTypes = AdditionalFieldUtil.getConfig(this.category, "field_types");
            // Returns null when the category has no field_types entry; otherwise the value must
            // already be a JSONArray.
            return fieldTypes != null ? (JSONArray) fieldTypes : null;
    }

    @Override
    public JSONArray getEntitiesToRefer(EntityBeanObject fieldObject, String context) {
        // Returns the configured value as a JSONArray, or null when the key is absent.
        return (JSONArray) AdditionalFieldUtil.getConfig(this.category, "entities_to_refer");
    }

    @Override
    public void validateOptionNameLength(EntityBeanObject udfBean, String optionName) throws Exception {
        String category = udfBean.getEntityBeanObject("category").getString("name");

        // Uses the bean's category name rather than this agent's, and skips the check entirely
        // when no limit is configured.
        Object optionNameCharLimit = AdditionalFieldUtil.getConfig(category, "max_option_name_char_limit");

        if (optionNameCharLimit != null) {
            int optionNameLen = optionName.length();
            // The limit must be stored as a string because of this cast. Example: with "50", a
            // 51-character option name throws error 4001 on "name".
            if (optionNameLen > Integer.parseInt((String) optionNameCharLimit)) {
                throw new SDPAPIException("form.udf.options.char.length",new Object[]{optionNameCharLimit},4001,"name");
            }
        }
    }
}
