/*
 * Guards and follows up on field changes for association modules, on top of CustomModuleUDFAgent.
 * fieldsAuthorization rejects requests that neither come from the web client nor name a
 * convenience operation, throwing SDPAPIException 4002. It then works out an entity id, from the
 * DELETE lookup or from the bean's module id or name, and passes that id to
 * AssociationUtil.checkAllowedToUpdate. fieldsPostDBOperations runs the parent's handling first.
 * Then, for ADD events whose association config marks fields shareable, it writes the source
 * module's category into the new field's ColumnAliases row.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.List;

import org.json.JSONObject;

public class AssociationUDFAgent extends CustomModuleUDFAgent {
    public AssociationUDFAgent(String category) {
        super(category);
    }

    @Override
    public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject eob, APIRequest request) throws Exception {
        Long entity_id =null;
        // A request is rejected only when both conditions hold, so a non-web call passes once it
        // carries a convenience operation name.
        if(!request.isFromWebClient() && request.convenienceOperationName==null)
        {
            throw new SDPAPIException(4002);
        }
        // eob must be non-null here, since its id is read before the null check below; a field
        // linked to no entity returns with no check, otherwise only the first entity is used and
        // is also stored on the request as entity_id.
        if (request.operation.equals(EntityOperation.DELETE)) {
            List<Long> entityIDs = CustomModuleUtil.getEntitiesForField(eob.getId());
            if (entityIDs.size() == 0) {
                return;
            }
            entity_id = entityIDs.get(0);
            request.setTransientValue("entity_id",entity_id);
        }
        // A module id takes precedence over a module name, and either one replaces the id found
        // for DELETE.
        if (eob != null && eob.has(AdditionalFieldConstants.MODULE) && (eob.getJSONObject(AdditionalFieldConstants.MODULE).has("id") || eob.getJSONObject(AdditionalFieldConstants.MODULE).has("name"))) {
            entity_id = eob.getJSONObject(AdditionalFieldConstants.MODULE).has("id") ? eob.getJSONObject(AdditionalFieldConstants.MODULE).getLong("id") : CustomModuleUtil.getEntityID(eob.getJSONObject(AdditionalFieldConstants.MODULE).getString("name")).longValue();
        }
        if (entity_id != null) {
            AssociationUtil.getInstance().checkAllowedToUpdate(entity_id);
        }
    }
    @Override
    public void fieldsPostDBOperations(EntityEvent pce) {
        super.fieldsPostDBOperations(pce);
        if(EventType.ADD.equals(pce.getType())){
            JSONObject fieldJSON = pce.new_beanobj;
          // The new bean must carry module.id; this read sits outside the try, so a failure here
          // is not wrapped in RuntimeException.
          Long assoc_module_id =fieldJSON.optJSONObject(AdditionalFieldConstants.MODULE).getLong("id");
          try {
              ModuleRelationship relationshipBean = AssociationUtil.getInstance().getModuleRelationshipBean(assoc_module_id);
              JSONObject assocConfig = AssociationUtil.getInstance().getAssociationConfig(relationshipBean);
              // The opt check treats a missing key as not shareable, and optBoolean is true only
              // for true or "true".
              if(assocConfig != null && assocConfig.opt(AdditionalFieldConstants.FIELD_SHAREABLE) !=null && assocConfig.optBoolean(AdditionalFieldConstants.FIELD_SHAREABLE)){
                  Long columnAliasID = fieldJSON.getLong("id");
                  // The field group is the category of the relationship's source module, not that
                  // of the association module.
                  String category =CustomModuleUtil.getModuleDetails(relationshipBean.getSourceModuleID()).getCategoryName();
                  setFieldGroup(columnAliasID,category);
              }
          }
          catch (Exception e){
              throw new RuntimeException(e);
          }
        }
    }

    /**
     * Updates only the ColumnAliases rows whose COLUMNALIASESID equals aliasId, setting
     * FIELD_GROUP to the given category.
     */
    private void setFieldGroup(Long aliasId, String category) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
        // 0 is the equality comparator
        Criteria cr = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),aliasId,0);
        updateQuery.setCriteria(cr);
        updateQuery.setUpdateColumn("FIELD_GROUP",category);
        ResourcesUtil.getInstance().update(updateQuery);
    }
}
