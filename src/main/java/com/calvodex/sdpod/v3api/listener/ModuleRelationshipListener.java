/*
 * Keeps the column aliases, fields, association table and category config behind a module
 * relationship in step with the relationship's add, update and delete. Before an add, any
 * association config for the new bean is stored on the request. Before a delete, the
 * relationship's field ids, its category config bean and a sharable flag are stored, and a
 * criteria for the association column aliases of both modules is queued on the request as a pre-DB
 * operation. After the write, afterDBEvent runs the add, update or delete handler for the event
 * type, and the add and delete handlers read the transient values stored earlier. For that reason
 * beforeDBEvent must run first on the same request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationshipListener implements EntityListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        EventType type = event.getType();
        if (type.equals(EventType.ADD)) {
            // The config is stored only when non-null, so doAddOperations treats a missing
            // transient value as having no association config.
            JSONObject association_config = AssociationUtil.getInstance().getAssociationConfig(event.new_beanobj);
            if(association_config!=null){
                event.request.setTransientValue("association_config", association_config);
            }
        }
        if (type.equals(EventType.DELETE)) {
            //Columnaliases code Starts

            ModuleRelationship moduleRelationshipBean = ((ModuleRelationship) event.old_ro_beanobj);
            Long catId = moduleRelationshipBean.getCategoryId();
            Long entityId = moduleRelationshipBean.getId();
            // The relationship's additional fields, the columns of its table, for doDeleteOperations.
            JSONArray fields = new JSONArray();
            // Matches every ColumnAliases row of this relationship's table that has a column name.
            // The ids are written into the old bean's fields array, which doDeleteOperations reads
            // back through old_ro_beanobj, and the array is set before the association config
            // lookup uses the same bean.
            Criteria fieldsCr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), moduleRelationshipBean.getTableName(), QueryConstants.EQUAL).and(Column.getColumn("ColumnAliases", "COLUMNNAME"), null, QueryConstants.NOT_EQUAL);
            DataAccessUtil.getInstance().get("ColumnAliases", fieldsCr).get("ColumnAliases", "COLUMNALIASESID").forEachRemaining(id -> fields.put(new JSONObject().put("id", id)));
            moduleRelationshipBean.setFields(fields);
            JSONObject associateConfig = AssociationUtil.getInstance().getAssociationConfig(moduleRelationshipBean);

            // There are three outcomes. With no config, the config bean is stored and
            // fieldSharable is "false", so the fields are deleted and the table is dropped. With a
            // config that has no tablename, fieldSharable is "true", so the fields are kept but
            // the table is still dropped. With a config that has a tablename, nothing is stored,
            // fieldSharable parses from null to false, the fields are deleted and no table is
            // dropped.
            if(associateConfig==null){
                EntityBeanObject configBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId,entityId);
                event.request.setTransientValue("categoryConfigBean",configBean);
                event.request.setTransientValue("fieldSharable","false");
            }else{
                if(!associateConfig.has("tablename")){
                    EntityBeanObject configBean = ((EntityCategoryConfigHandler)Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId,entityId);
                    event.request.setTransientValue("categoryConfigBean",configBean);
                    event.request.setTransientValue("fieldSharable","true");
                }
            }

            APIRequest apiRequest = event.request;
            Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
            Long destinationModuleId = moduleRelationshipBean.getDestinationModuleID();
            // The subquery selects the field ids mapped to either the source or the destination
            // module, narrowed by the helpdesk criteria, and it feeds the IN clause below.
            SelectQuery subQuery=new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            Criteria crit=new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),new Long[]{sourceModuleId, destinationModuleId},QueryConstants.IN);
            subQuery.setCriteria(crit);
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc=new DerivedColumn("FIELD_ID", subQuery);

            // Column aliases of the association fields of both modules for this relationship
            Criteria deleteFieldCr = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),dc,QueryConstants.IN);
            deleteFieldCr = deleteFieldCr.and(new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),CustomModuleUtil.getCategoryId("association"),QueryConstants.EQUAL));
            deleteFieldCr = deleteFieldCr.and(new Criteria(Column.getColumn("ColumnAliases","REFERENCE_ENTITY_ID"),moduleRelationshipBean.getId(),QueryConstants.EQUAL));
            // The criteria is only queued on the request here, and the request acts on it as a
            // pre-DB operation.
            apiRequest.addToPreDBOperations(deleteFieldCr);

        }
    }
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        EventType type = event.getType();
        // Any event type other than ADD, UPDATE and DELETE does nothing.
        switch(type){
            case ADD:{
                doAddOperations(event);
                break;
            }
            case UPDATE: {
                doUpdateOperations(event);
                break;
            }
            case DELETE: {
                doDeleteOperations(event);
                break;
            }
            default: {
                //Nothing to perform
            }
        }
    }
    private void doUpdateOperations(EntityEvent event) throws Exception {
        Map<String, FieldDiff> diffValues = event.differingValues;
        // Only a change to a display name renames aliases. Other field changes leave the aliases
        // as they are.
        if(diffValues.containsKey("destination_display_name") || diffValues.containsKey("source_display_name")){
            doUpdateColumnAliases(event);
        }
    }

    private void doDeleteOperations(EntityEvent event) throws Exception {
        EntityBeanObject entityJSON = event.old_ro_beanobj;
        JSONArray fields = entityJSON.optJSONArray("fields");

        // The flag is stored as a string, and when beforeDBEvent stored none, parseBoolean(null)
        // gives false, so the fields are deleted.
        Boolean isFieldSharable = Boolean.parseBoolean( (String) event.request.getTransientValue("fieldSharable"));

        if(!isFieldSharable){
            // Each field must carry an "id", because getLong throws on a missing key and that
            // would abort the delete.
            if (fields != null && !fields.isEmpty()) {
                List<Long> existingFieldIds = new ArrayList<>();
                for (int i = 0; i < fields.length(); i++) {
                    existingFieldIds.add(fields.optJSONObject(i).getLong("id"));
                }

                if (!existingFieldIds.isEmpty()) {
                    Long[] ids = existingFieldIds.toArray(new Long[existingFieldIds.size()]);
                    // The fields are bulk-deleted as udf_field records on behalf of the requesting
                    // user.
                    SDPAPIUtil.invokeBulkDelete("udf_field", ids, null, event.request.userId, false, true, false, null, false);
                }
            }
        }
        // The config bean is present only when beforeDBEvent found no config or a config without
        // its own tablename.
        if (event.request.getTransientValue("categoryConfigBean")!=null) {
            EntityBeanObject configBean = (EntityBeanObject) event.request.getTransientValue("categoryConfigBean");
            String tableName  = configBean.optString("current_table");
            if(tableName!=null){
                CustomModuleUtil.dropTable(tableName);
            }
        }
    }

    private void doAddOperations(EntityEvent event) throws Exception {
        ModuleRelationship moduleRelationshipBean = ((ModuleRelationship) event.new_beanobj);
        APIRequest apiRequest = event.request;
        Long modRelId = moduleRelationshipBean.getId();
        Long sourceModuleId = moduleRelationshipBean.getSourceModuleID();
        Long destModuleId = moduleRelationshipBean.getDestinationModuleID();
        Long categoryId = moduleRelationshipBean.getCategoryId();

        // The source and destination aliases are created before the table and the config row.
        createNonUDFFieldsForSourceDestinationModule(moduleRelationshipBean);


        String udfTable = moduleRelationshipBean.getTableName();
        // A dedicated table is built unless the association config names a tablename. For example,
        // a config of {"tablename": ...} skips creation, while {} or no config at all creates the
        // table for the source and destination modules.
        if(apiRequest.getTransientValue("association_config") == null){
            CustomModuleUtil.createDynamicAssociationTable(udfTable,sourceModuleId,destModuleId);
        }else{
            JSONObject associationConfig = (JSONObject)apiRequest.getTransientValue("association_config");   // association_config object set in beforeDBEvent()
            if(associationConfig.opt("tablename")==null){
                CustomModuleUtil.createDynamicAssociationTable(udfTable,sourceModuleId,destModuleId);
            }
        }
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();

        // The new row starts with zero fields and a cap of 90. It is keyed by the same category id
        // and relationship id that the delete path passes to getEntityCategoryConfigBean.
        Row row = new Row("EntityCategoryConfig");
        row.set("CATEGORY_ID",categoryId);
        row.set("ENTITY_ID",modRelId);
        row.set("CURRENT_TABLE",udfTable);
        row.set("TOTAL_FIELDS",0);
        row.set("MAX_FIELDS",90);
        dob.addRow(row);
        ResourcesUtil.getInstance().update(dob);


    }
    /**
     * Both aliases are added to one DataObject, so they are persisted together by the single
     * update call at the end.
     */
    private static void createNonUDFFieldsForSourceDestinationModule(ModuleRelationship moduleRelationshipBean) throws Exception {

        String srcApiName                   = moduleRelationshipBean.getSourceApiName();
        String srcApiPluralName             = moduleRelationshipBean.getSourceApiPluralName();
        String displaySrcApiName            = moduleRelationshipBean.getSourceDisplayName();

        String destApiName                  = moduleRelationshipBean.getDestinationApiName();
        String destApiPluralName            = moduleRelationshipBean.getDestinationApiPluralName();
        String displayDestApiName           = moduleRelationshipBean.getDestinationDisplayName();

        Long srcRefEntId                    = moduleRelationshipBean.getSourceModuleID();
        Long destRefEntId                   = moduleRelationshipBean.getDestinationModuleID();

        Long categoryId                     = moduleRelationshipBean.getCategoryId();
        Long modRelId                       = moduleRelationshipBean.getId();
        String tableName                    = moduleRelationshipBean.getTableName();
        // Source and destination column aliases
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        AssociationUtil.getInstance().createNonUDFFeild(tableName,srcApiName,srcApiPluralName,displaySrcApiName,srcRefEntId,modRelId,categoryId,dataObject);
        AssociationUtil.getInstance().createNonUDFFeild(tableName,destApiName,destApiPluralName,displayDestApiName,destRefEntId,modRelId,categoryId,dataObject);
        ResourcesUtil.getInstance().update(dataObject);
    }
    /**
     * Each changed side is renamed separately, so a request that changes both display names makes
     * two alias updates.
     */
    private void doUpdateColumnAliases(EntityEvent event) throws Exception {
        ModuleRelationship bean = (ModuleRelationship) event.new_beanobj;

        Map<String, FieldDiff> diffValues = event.differingValues;
        String displayName=null;
        String apiPluralName = null;
        //check Source diffValues
        if(diffValues.containsKey("source_display_name")){
            displayName = bean.getSourceDisplayName();
            apiPluralName = bean.getSourceApiPluralName();

            updateColumnAliasesTable(displayName,apiPluralName);
        }
        //check Destination diffValues
        if(diffValues.containsKey("destination_display_name")){
            displayName = bean.getDestinationDisplayName();
            apiPluralName = bean.getDestinationApiPluralName();

            updateColumnAliasesTable(displayName,apiPluralName);
        }


    }
    /**
     * The parameter named apiName receives the plural API name and is matched against API_NAME
     * within the association category. Only the first matching row gets the new alias name.
     */
    private void updateColumnAliasesTable(String displayName,String apiName) throws Exception {
        Long catId = CustomModuleUtil.getCategoryId("association");

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","CATEGORY_ID"));

        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","ALIASNAME"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","API_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases","CATEGORY_ID"));

        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","API_NAME"),apiName,QueryConstants.EQUAL);
        criteria = criteria.and(new Column("ColumnAliases","CATEGORY_ID"),catId,QueryConstants.EQUAL);

        selectQuery.setCriteria(criteria);
        DataObject dataObject =  DataAccessUtil.getInstance().get(selectQuery);

        // When no alias matches, the method returns and nothing is written.
        if(dataObject.isEmpty()) return;

        Row row ;
        row  = dataObject.getFirstRow("ColumnAliases");
        row.set("ALIASNAME",displayName);
        dataObject.updateRow(row);
        ResourcesUtil.getInstance().update(dataObject);
    }

}
