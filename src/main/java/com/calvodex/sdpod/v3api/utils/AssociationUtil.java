package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Associations between modules (module_relationship records).
 */
public class AssociationUtil
{
	private static final AssociationUtil ASSOCIATION_UTIL = new AssociationUtil();

	public static AssociationUtil getInstance()
	{
		return ASSOCIATION_UTIL;
	}

	/** Refuses (4002) changes to the fields of a default module. */
	public void checkAllowedToUpdate(Long entityId) throws Exception
	{
		SDModuleDetail module = CustomModuleUtil.getModuleDetails(entityId);
		if (module != null && module.isDefault())
		{
			throw new SDPAPIException(4002);
		}
	}

	public ModuleRelationship getModuleRelationshipBean(Long moduleRelationshipId) throws Exception
	{
		return (ModuleRelationship) SDPAPIUtil.invokeGetAPI(ModuleRelationship.ENTITY_NAME, moduleRelationshipId, null, null, true, true, false, null).er.getData();
	}

	/** The association_config (JSON) of the relationship's module configuration, or null. */
	public JSONObject getAssociationConfig(EntityBeanObject relationship)
	{
		String config = relationship.getId() == null ? null : ModuleConfigurationUtil.getModuleConfiguration(relationship.getId(), "association_config");
		return config == null ? null : new JSONObject(config);
	}
}
