/*
 * The class is a stateless singleton. Relationships are read through the v3 GET API (invokeGetAPI)
 * as ModuleRelationship beans. From a navigation's reference field, the relationship is looked up
 * by its referred entity's id, and its association type record is then attached. isSource and
 * getFieldFromSourceModule read the source end. swapSourceAndDestinationFields rewrites a bean in
 * place for the destination's view. createNonUDFFeild only adds rows to a DataObject that the
 * caller passes in and persists.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Associations between modules (module_relationship records) and the links of their records.
 */
public class AssociationUtil
{
	/**
	 * One shared instance; it holds no state, so every caller may use it at once.
	 */
	private static final AssociationUtil ASSOCIATION_UTIL = new AssociationUtil();
	/**
	 * Key prefixes of a relationship bean's two ends, used by swapSourceAndDestinationFields.
	 */
	private static final String SOURCE = "source_";
	private static final String DESTINATION = "destination_";

	public static AssociationUtil getInstance()
	{
		return ASSOCIATION_UTIL;
	}

	/** Refuses (4002) changes to the fields of a default module. */
	public void checkAllowedToUpdate(Long entityId) throws Exception
	{
		// An id with no module details passes without refusal.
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
		// A bean without an id gets no configuration lookup and no config.
		String config = relationship.getId() == null ? null : ModuleConfigurationUtil.getModuleConfiguration(relationship.getId(), "association_config");
		return config == null ? null : new JSONObject(config);
	}

	/** Whether an administrator made the relationship: it has no association_config of its own. */
	public boolean isCustomAssociation(ModuleRelationship relationship)
	{
		// A null relationship is never counted as custom.
		return relationship != null && getAssociationConfig(relationship) == null;
	}

	/** The relationship whose links the call reaches through its parent's field, or null where it reaches none so. */
	public ModuleRelationship getModuleRelationshipBeanFromNavInfo(NavigationInfo navigationInfo) throws Exception
	{
		// Navigations without a reference field, or with no navigation at all, give null without a
		// lookup.
		return navigationInfo == null || navigationInfo.getRefField() == null ? null : getModuleRelationshipBeanFromRefField(navigationInfo.getRefField());
	}

	/** The relationship of a module's field that leads to its links, with the whole record of its association type. */
	public ModuleRelationship getModuleRelationshipBeanFromRefField(Field refField) throws Exception
	{
		// The referred entity's id, found by its name, is used as the relationship's id.
		ModuleRelationship relationship = getModuleRelationshipBean(CustomModuleUtil.getEntityID(refField.getRefEntity().getName()));
		// The association type is fetched only when the relationship names one; otherwise the bean
		// is returned as read.
		if (relationship != null && relationship.getAssociationTypeID() != null)
		{
			relationship.setAssociationType((AssociationTypeBean) SDPAPIUtil.invokeGetAPI(AssociationConstants.ASSOCIATION_TYPE, relationship.getAssociationTypeID(), null, null, true, true, false, null).er.getData());
		}
		return relationship;
	}

	/** Whether the module's field is the source module's side of the relationship. */
	public Boolean isSource(ModuleRelationship relationship, Field refField)
	{
		// Both conditions must hold: the field's name equals the source's API plural name, and the
		// field belongs to the source module by name. The result is never null.
		return refField.getName().equals(relationship.getSourceApiPluralName()) && refField.getEntity().getName().equals(relationship.getSourceModule().optString("name"));
	}

	/** The source module's field that a rule variable (destination.&lt;field&gt;) names. */
	public Field getFieldFromSourceModule(ModuleRelationship relationship, String varName)
	{
		// Only the text after the first dot is used: "destination.site" gives "site". A name
		// without a dot gives index -1 + 1 = 0, so the whole name is looked up.
		return Entity.getByName(relationship.getSourceModule().getString("name")).getFieldByName(varName.substring(varName.indexOf('.') + 1));
	}

	/**
	 * Adds to the data object the field of a module (refEntityId) that leads to its links of the
	 * relationship: a ColumnAliases row of no UDF column, named by the API plural name, mapped to
	 * the module.
	 */
	public void createNonUDFFeild(String tableName, String apiName, String apiPluralName, String displayName, Long refEntityId, Long moduleRelationshipId, Long categoryId, DataObject dataObject) throws Exception
	{
		// The alias row carries the display name, the API plural name, the table and the
		// relationship id as the referred entity.
		Row alias = new Row("ColumnAliases");
		alias.set("CATEGORY_ID", categoryId);
		alias.set("ALIASNAME", displayName);
		alias.set("API_NAME", apiPluralName);
		alias.set("TABLENAME", tableName);
		alias.set("REFERENCE_ENTITY_ID", moduleRelationshipId);
		dataObject.addRow(alias);
		Row mapping = new Row("EntityFieldMapping");
		// The mapping row takes its FIELD_ID from the alias row read here, and both rows go into
		// the same data object for the caller to persist together.
		mapping.set("FIELD_ID", alias.get("COLUMNALIASESID"));
		mapping.set("ENTITY_ID", refEntityId);
		dataObject.addRow(mapping);
	}

	/** Shows the relationship from its destination module: its source_ and destination_ values change places, and it is marked is_inverse. */
	public void swapSourceAndDestinationFields(ModuleRelationship relationship)
	{
		// Swapped values are gathered in a separate object first, so renaming one key cannot
		// overwrite its opposite before that one has been read. For example, source_module and
		// destination_module are both read before either is replaced.
		JSONObject ends = new JSONObject();
		for (String key : relationship.keySet())
		{
			if (key.startsWith(SOURCE) || key.startsWith(DESTINATION))
			{
				// source_module becomes destination_module, and destination_api_plural_name
				// becomes source_api_plural_name, each keeping its value.
				ends.put(key.startsWith(SOURCE) ? DESTINATION + key.substring(SOURCE.length()) : SOURCE + key.substring(DESTINATION.length()), relationship.get(key));
			}
		}
		// The old end keys are removed before the swapped ones are put. Doing it after would
		// remove the new keys too, and a key present at only one end would otherwise stay behind
		// under its old name.
		relationship.keySet().removeIf(key -> key.startsWith(SOURCE) || key.startsWith(DESTINATION));
		ends.keySet().forEach(key -> relationship.put(key, ends.get(key)));
		relationship.setIsInverse(true);
	}
}
