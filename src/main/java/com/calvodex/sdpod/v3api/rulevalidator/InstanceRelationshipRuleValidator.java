/*
 * Resolves the field behind a rule variable for a relationship instance, using the current
 * request's navigation info. When the relationship is reached from its destination side, variables
 * prefixed "destination." are looked up in the source module instead. Any failure in that lookup
 * is printed, and the inherited resolution is used.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;

public class InstanceRelationshipRuleValidator extends DefaultRuleValidator {
	public InstanceRelationshipRuleValidator(Entity entity, EntityBeanObject beanObject, String ruleContext) {
		super(entity, beanObject, ruleContext);
	}
	
    @Override
    protected Field getFieldForXPath(String varName) {
		URIParseResult uriParseResult = APIContext.getURIContext();
				
        // Without a URI context or navigation info there is no relationship side to consider, so
        // the inherited lookup is used.
        if (uriParseResult != null && uriParseResult.navigationInfo != null) {
            try {
                ModuleRelationship bean = AssociationUtil.getInstance().getModuleRelationshipBeanFromNavInfo(uriParseResult.navigationInfo);
                Boolean isFromSource = AssociationUtil.getInstance().isSource(bean,uriParseResult.navigationInfo.getRefField());

                // Only destination-prefixed names are redirected, and only when not navigating
                // from the source side; e.g. with isFromSource false, "destination.name" is
                // resolved through getFieldFromSourceModule.
                if (varName.startsWith("destination.") && !isFromSource) {
                    return AssociationUtil.getInstance().getFieldFromSourceModule(bean, varName);
                }
            } catch (Exception ex) {
                // Errors are only printed; control then falls through to the default lookup below.
                ex.printStackTrace();
            }
        }
        return super.getFieldForXPath(varName);
	}

}
