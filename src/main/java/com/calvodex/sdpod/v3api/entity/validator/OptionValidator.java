/*
 * Validates an option of an additional field, reached as a child of that field in the path. After
 * the basic checks it reads the parent field through the navigation info and picks the agent of
 * that field's category. The agent checks the option name's length and, on add, the option limit
 * for the field type. Each added option also takes the next index from a counter kept in the
 * request's transient values, so options added in one call get consecutive indexes.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

/**
 * Checks of an option of an additional field (reached through the field): the basic checks, then
 * the agent of the field's category checks the name's length and, on add, that the field's type
 * takes another option (4001 past its limit). A new option takes the index after the call's
 * option_index.
 */
public class OptionValidator extends DefaultEntityValidator
{
	public OptionValidator(Entity entity)
	{
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		// The result is ignored because the base either throws or returns true.
		super.validate(diff, currentBean, apiRequest);
		EntityBeanObject field = apiRequest.navigationInfo.getParentBean();
		AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(field.getEntityBeanObject(AdditionalFieldConstants.CATEGORY).getString(AdditionalFieldConstants.NAME));
		if (diff.containsKey(AdditionalFieldConstants.NAME))
		{
			agent.validateOptionNameLength(field, currentBean.getString(AdditionalFieldConstants.NAME));
		}
		if (apiRequest.operation == EntityOperation.ADD)
		{
			int limit = agent.getMaxOptionsAllowedLimit(CustomFieldType.getFieldType(field.getString(AdditionalFieldConstants.FIELD_TYPE)));
			// The count covers options stored before this one, so with a limit of 10 and 10
			// options stored the next add is refused.
			if (AdditionalFieldUtil.getOptionsCountForAField(entity.getTableName(), field.getId()) >= limit)
			{
				throw new SDPAPIException("form.udf.options.limit", new Object[] {limit}, 4001, AdditionalFieldConstants.UDF_FIELD);
			}
			// The counter must already be in the transient values; each add stores it back, so
			// starting from 3 the next two options get 4 and 5.
			long index = ((Number) apiRequest.getTransientValue(AdditionalFieldConstants.OPTION_INDEX)).longValue() + 1;
			apiRequest.setTransientValue(AdditionalFieldConstants.OPTION_INDEX, index);
			currentBean.put(AdditionalFieldConstants.INDEX, index);
		}
		return true;
	}
}
