/*
 * Works out the category config and the table of an additional field. Where the field's module
 * object carries an id, both come from the entity_category_config handler for the field's category
 * and that module; otherwise the DefaultUDFAgent steps decide. getUDFTable builds on
 * getCategoryConfigBean, and both use the same test of the module.
 */
package com.calvodex.servicedesk.additionalfields;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;

/**
 * Field agent for custom modules: the default agent's steps, which module kinds such as
 * associations build on. A field that names its module (or module relationship) goes to that
 * module's current table, by the module's config of the category.
 */
public class CustomModuleUDFAgent extends DefaultUDFAgent
{
	public CustomModuleUDFAgent(String category)
	{
		super(category);
	}

	@Override
	public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception
	{
		JSONObject module = udfBean.optJSONObject(AdditionalFieldConstants.MODULE);
		// A missing module and a module without an id are treated the same: the default agent
		// decides.
		if (module == null || !module.has("id"))
		{
			return super.getCategoryConfigBean(udfBean);
		}
		return ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(udfBean.getEntityBeanObject(AdditionalFieldConstants.CATEGORY).getId(), module.getLong("id"));
	}

	@Override
	public String getUDFTable(EntityBeanObject udfBean) throws Exception
	{
		JSONObject module = udfBean.optJSONObject(AdditionalFieldConstants.MODULE);
		// The table is read from the config that getCategoryConfigBean finds, so an override of
		// that method changes the table too.
		return module == null || !module.has("id") ? super.getUDFTable(udfBean) : getCategoryConfigBean(udfBean).optString(AdditionalFieldConstants.CURRENT_TABLE);
	}
}
