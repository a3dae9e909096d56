/*
 * Shapes a relationship instance for external API responses. After the default transformation, a
 * record reached through navigation is oriented to the side it was reached from. It is labelled
 * with the association type's name or inverse name, and the far module's partial data is attached
 * under "destination". For history operations, source and destination values skip the default
 * field transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstanceRelationshipTransformer extends DefaultEntityTransformer {

    private static final Logger LOGGER = Logger.getLogger(InstanceRelationshipTransformer.class.getName());

    public InstanceRelationshipTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // Defaults run first, so the reorientation below works on the record the parent produced.
        super.transformEntityJSON(entityJSON,listInfo,additionalInfo,navInfo);
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Internal requests keep the default shape; only external responses are reoriented.
        if(apiRequest.isInternalReq)    {
            return;
        }
        if(navInfo != null)   {
            ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromRefField(navInfo.getRefField());
            Long moduleID = null;

            AssociationTypeBean associationTypeBean = null;
            // A relationship_type object in the record that carries an id takes precedence;
            // otherwise the type configured on the module relationship is used.
            if(entityJSON.has("relationship_type") && entityJSON.optJSONObject("relationship_type") != null && entityJSON.optJSONObject("relationship_type").has("id")) {
                associationTypeBean = (AssociationTypeBean) entityJSON.optJSONObject("relationship_type");
            } else {
                associationTypeBean = bean.getAssociationType();
            }
            Boolean fromSource = AssociationUtil.getInstance().isSource(bean,navInfo.getRefField());
            // Reached from the destination side, source and destination are swapped, the inverse
            // name labels the link, and the far module is the bean's source module.
            if (!fromSource) {
                JSONObject temp = entityJSON.getJSONObject("source");
                entityJSON.put("source", entityJSON.getJSONObject("destination"));
                entityJSON.put("destination", temp);
                moduleID = bean.getSourceModuleID();

                entityJSON.put("association_type",
                        new JSONObject().put("name",associationTypeBean.getInverseName()).put("id",associationTypeBean.getId()));
            } else {
                // From the source side the record keeps its order and the forward name; the far
                // module is the destination module.
                moduleID = bean.getDestinationModuleID();

                entityJSON.put("association_type",
                        new JSONObject().put("name",associationTypeBean.getName()).put("id",associationTypeBean.getId()));
            }
            JSONObject partialModuleData = this.getRefEntityPartialData(Entity.getByName("module"),moduleID);
            // After orientation only destination is kept, enriched with the far module's partial
            // record under "entity".
            entityJSON.remove("source");
            entityJSON.getJSONObject("destination").put("entity",partialModuleData);
        }
    }

    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // For history operations, source and destination are returned untouched, bypassing the
        // default transformation.
        if(apiRequest != null && "history".equals(apiRequest.convenienceOperationName) && ("source".equals(field.getName()) || "destination".equals(field.getName()))) {
            return value;
        }
        return super.getTransformedValue(field, value, listInfo);
    }

}
