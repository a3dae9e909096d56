/*
 * Holds the hooks the handler runs before writing a record, in the order preProcess,
 * validateAndPreProcess, validate, all on the same bean, so whatever the first two change is what
 * validate checks. The base validate collects unknown fields first; type, length and uniqueness
 * failures are thrown as soon as they are found; missing mandatory fields are gathered over all
 * fields and reported together at the end. Subclasses override the two preprocessing hooks to
 * adjust the record and call super.validate to keep the basic checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The checks of a record before it is written, after its preProcess and validateAndPreProcess
 * (nothing by default; entities change the record there): no unknown or read-only fields (4000),
 * mandatory fields present (4012), values of their type (4001) and length (4014), unique values
 * unique (4008). A call may skip the checks; entities extend them.
 */
public class DefaultEntityValidator
{
	protected final Entity entity;

	public DefaultEntityValidator(Entity entity)
	{
		this.entity = entity;
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
	}

	/** oldBean is the stored record, null for an add. */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
	{
		// The request policy can bypass every basic check; a subclass that calls super still runs
		// its own checks afterwards.
		if (apiRequest.requestPolicy.skipBasicValidation)
		{
			return true;
		}
		List<String> unknown = new ArrayList<>();
		for (String key : diff.keySet())
		{
			Field field = entity.getFieldByName(key);
			// Read-only fields are reported together with unknown ones, so a call cannot set them;
			// all such keys are collected before a single 4000 is thrown.
			if (field == null || field.isReadOnly())
			{
				unknown.add(key);
			}
		}
		if (!unknown.isEmpty())
		{
			throw new SDPAPIException(4000, unknown);
		}
		List<String> missing = new ArrayList<>();
		for (Field field : entity.getFields())
		{
			Object value = currentBean.opt(field.getName());
			boolean empty = value == null || value == JSONObject.NULL || value.toString().trim().isEmpty();
			// On add every mandatory field must be filled; on update only those the call sends, so
			// a record stored empty stays valid until that field is sent. A value of only spaces
			// counts as empty.
			if (field.isMandatory() && empty && (apiRequest.operation == EntityOperation.ADD || diff.containsKey(field.getName())))
			{
				missing.add(field.getName());
			}
			// Only sent, non-empty fields that have a column get the type, length and uniqueness
			// checks.
			if (!diff.containsKey(field.getName()) || empty || field.getColumnName() == null)
			{
				continue;
			}
			// A reference is checked through the id of the bean it holds, so its length and
			// uniqueness are those of the stored id.
			Object dbValue = field.getRefEntity() != null ? field.getFieldType().toDB(field, ((EntityBeanObject) value).getId()) : field.getFieldType().toDB(field, value);
			// Length is measured on the column form, e.g. a LONG of 12345 counts five characters.
			if (field.getMaxLength() > 0 && dbValue.toString().length() > field.getMaxLength())
			{
				throw new SDPAPIException(4014, field.getName());
			}
			if (field.isUnique())
			{
				Criteria criteria = new Criteria(Column.getColumn(entity.getTableName(), field.getColumnName()), dbValue, QueryConstants.EQUAL, false);
				// On update the record itself is excluded, so it does not collide with its own
				// stored value.
				if (currentBean.getId() != null)
				{
					criteria = criteria.and(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), currentBean.getId(), QueryConstants.NOT_EQUAL));
				}
				if (DataAccessUtil.getInstance().get(entity.getTableName(), criteria).containsTable(entity.getTableName()))
				{
					throw new SDPAPIException(4008, field.getName());
				}
			}
		}
		// Missing fields are reported only after the other checks pass, so a call with both a bad
		// type and a missing field gets the 4001 or 4014.
		if (!missing.isEmpty())
		{
			throw new SDPAPIException(4012, missing);
		}
		return true;
	}
}
