/*
 * Enriches module relationship definitions after the default transformation. Stored source and
 * destination filters are parsed from JSON array text, and each entry gains the display name of
 * the field it names in that side's module. When navigated under a parent module, the code finds
 * which end the parent or one of its listed modules sits on. It swaps the source and destination
 * fields when that is the destination end, then records the module the relationship was created in
 * and whether it is custom. Source and destination criteria fields resolve against their own
 * module entities.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationshipTransformer extends DefaultEntityTransformer {

    private static final Logger LOGGER = Logger.getLogger(ModuleRelationshipTransformer.class.getName());

    public ModuleRelationshipTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The entity JSON must be a ModuleRelationship bean; the cast fails otherwise.
        this.putRelatedModuleAndIsInverseInJSON((ModuleRelationship) entityJSON, listInfo,navInfo);
    }

    private void putRelatedModuleAndIsInverseInJSON(ModuleRelationship moduleRelationshipBean, ListInfo listInfo, NavigationInfo navInfo) throws Exception {

        if( moduleRelationshipBean.getSourceFilter() != null){
            // Each side's filter text is resolved against that side's module name.
            moduleRelationshipBean.put("source_filter",this.transformFilterField( moduleRelationshipBean.getSourceFilter(), moduleRelationshipBean.getSourceModule().getString("name") ) );
        }
        if( moduleRelationshipBean.getDestinationFilter() != null){
            moduleRelationshipBean.put("destination_filter",this.transformFilterField( moduleRelationshipBean.getDestinationFilter(), moduleRelationshipBean.getDestinationModule().getString("name") ));
        }
        if(navInfo != null && navInfo.getParentId() != null) {
            Long parentId = navInfo.getParentId();
            Long createdInModuleId = null;
            Boolean isInverse = false;
            Long sourceId = moduleRelationshipBean.getSourceModuleID();
            Long destinationId = moduleRelationshipBean.getDestinationModuleID();
            Entity moduleEntity = Entity.getByName("module");
            // Candidates are the modules returned for the parent, followed by the parent itself;
            // the first one matching either end decides.
            ArrayList<Long> parentModules = CustomModuleUtil.getParentModules(parentId);
            parentModules.add(parentId);
            for( Long moduleId : parentModules ){
                // Source is tested before destination for each candidate, so a relationship whose
                // ends are the same module is not inverted; e.g. candidates [5, 9] with source 9
                // and destination 5 stop at 5 and set isInverse.
                if( (moduleId.equals(sourceId))) {
                    createdInModuleId = sourceId;
                    break;
                } else if(moduleId.equals(destinationId)) {
                    createdInModuleId = destinationId;
                    isInverse = true;
                    break;
                }
            }
            // Swapping makes the end the navigation came from appear as the source.
            if(isInverse) {
                AssociationUtil.getInstance().swapSourceAndDestinationFields(moduleRelationshipBean);
            }
            // If no candidate matched, createdInModuleId stays null and is passed on as null.
            moduleRelationshipBean.setCreatedIn(this.getRefEntityPartialData(moduleEntity,createdInModuleId));
            // isCustom is computed after any swap, on the bean as it will be returned.
            moduleRelationshipBean.setIsCustom(AssociationUtil.getInstance().isCustomAssociation(moduleRelationshipBean));
        }
    }


    private JSONArray transformFilterField( String filtervalue,String entityName) throws Exception {
       Entity entity = Entity.getByName(entityName);

       // The stored filter text must parse as a JSON array, or the constructor throws.
       JSONArray filterArray = new JSONArray(filtervalue);

       // Entries naming a field not found in the module are left without display_name; the rest
       // get the field's display value.
       filterArray.forEach( filter -> {
           JSONObject filterObj = (JSONObject)filter;
           String fieldName =  filterObj.getString("name");
           Field field = EntityFields.getFieldByName(entity,fieldName);
           if( field == null){
               return;
           }
           String displayName = field.getDisplayValue();
           filterObj.put("display_name",displayName);
       });
       return filterArray;
    }
    

    @Override
    protected Entity getEntityForCriteriaTransformation(Field field, EntityBeanObject entityJSON) throws SDPAPIException {

        ModuleRelationship moduleRelationship = (ModuleRelationship)entityJSON;

        // Source and destination criteria resolve against the entity named by that side's module;
        // other criteria fields use the inherited choice.
        if (ModuleRelationship.ModuleRelationshipField.SOURCE_CRITERIA.getName().equals(field.getName())) {
            String sourceModuleName = moduleRelationship.getSourceModule().getString("name");
            return Entity.getByName(sourceModuleName);
        } else if(ModuleRelationship.ModuleRelationshipField.DESTINATION_CRITERIA.getName().equals(field.getName())){
            String destinationModuleName = moduleRelationship.getDestinationModule().getString("name");
            return Entity.getByName(destinationModuleName);
        }
        return super.getEntityForCriteriaTransformation(field, entityJSON);
    }
}
