/*
 * Keeps the source and destination of a relationship instance consistent with the relationship's
 * own direction. In preProcess, custom associations flagged is_inverse have their two ends
 * swapped. Adds made under a parent record get the parent as source, and the ends are flipped when
 * the navigation came from the destination side. The superclass validation then runs on the
 * adjusted bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class InstanceRelationshipValidator extends DefaultEntityValidator {

    public InstanceRelationshipValidator(Entity entity){
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        APIRequest apiRequest=APIContext.getAPIRequest();
        // The module relationship is resolved from the navigation info, and only custom
        // associations get the inverse handling.
        Boolean isCustomAssociation=AssociationUtil.getInstance().isCustomAssociation(AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(apiRequest.navigationInfo));
        if(isCustomAssociation)
        {
            preprocessCustomAssociation(diff,currentBean);
        }
        return;
    }

    private void preprocessCustomAssociation(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        // The ends are swapped only when is_inverse is present and true. Either end may be null
        // here, because optJSONObject is used.
        if(currentBean.has("is_inverse")&&currentBean.getBoolean("is_inverse"))
        {
            JSONObject temp=currentBean.optJSONObject("source");
            currentBean.put("source",currentBean.optJSONObject("destination"));
            currentBean.put("destination",temp);
        }
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();

        // The relationship bean is found through the entity id of the entity that the navigation's
        // reference field points to.
        ModuleRelationship modRelBean = AssociationUtil.getInstance().getModuleRelationshipBean(CustomModuleUtil.getEntityID(apiRequest.navigationInfo.getRefField().getRefEntity().getName()));
        // This tells whether the request reached this relationship through its source end or its
        // destination end.
        Boolean fromSource = AssociationUtil.getInstance().isSource(modRelBean, apiRequest.navigationInfo.getRefField());

        // On add under a parent, the parent reference replaces any supplied source.
        if(EntityOperation.ADD.equals(apiRequest.operation) && apiRequest.navigationInfo.getParentId() != null){
            Long sourceId = apiRequest.navigationInfo.getParentId();
            newBean.put("source", EntityBeanUtil.getTempObject(apiRequest.navigationInfo.getParentEntity(), sourceId));
        }

        // This runs after the parent has been placed as source. When navigating from the
        // destination end, the parent therefore ends up as destination and the other end becomes
        // source.
        if(!fromSource && EntityOperation.ADD.equals(apiRequest.operation)){
            Object temp = newBean.get("source");
            newBean.put("source", newBean.getJSONObject("destination"));
            newBean.put("destination", temp);
        }
        // The superclass is called last, so it sees the final orientation.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        if(EntityOperation.ADD == apiRequest.operation){
            Long sourceId = null;
            // Unlike validateAndPreProcess, this only fills in the parent as source when no source
            // was given, and it never overrides an explicit one.
            if(currentBean.optJSONObject("source") == null && apiRequest.navigationInfo.getParentId() != null){
                sourceId = apiRequest.navigationInfo.getParentId();
                currentBean.put("source", EntityBeanUtil.getTempObject(apiRequest.navigationInfo.getParentEntity(), sourceId));
            }
        }

        return super.validate(diff, currentBean, apiRequest);
    }
}
