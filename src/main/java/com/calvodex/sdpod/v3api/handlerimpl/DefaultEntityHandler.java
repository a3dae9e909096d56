/*
 * handleAPICall runs one call: metainfo and other convenience operations first, otherwise by
 * operation, with reads going through AbstractEntityHandler and writes through add, update, delete
 * and bulkDelete. Every write follows one order, validate, notify before (listener, then the
 * queued deletes), database, notify after, and the record is read back for the response. The
 * validator, listener and transformer are looked up on the entity by name, with defaults where
 * none is set. The request is placed in APIContext while it runs and the caller's request is put
 * back afterwards, so a call run inside another leaves the outer one in place.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.ListenerEvents;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;

/**
 * The pipeline of a v3 call on an entity: authorization, then for writes validator → listener
 * beforeDBEvent → the call's pre-DB deletes → database (a new record then holds the values the
 * database gave it) → listener afterDBEvent, with the listener's
 * bulk hooks around the call's records, and the record or list read back through the transformer
 * into the response. The call is the thread's APIContext request while it runs. A failure ends the
 * call with its message in the response.
 */
public class DefaultEntityHandler extends AbstractEntityHandler
{
	@Override
	public void handleAPICall(APIRequest request) throws Exception
	{
		EntityMessages messages = new EntityMessages();
		// The outer request is saved so the finally block can put it back; without this the
		// context would keep pointing at this call after it ends.
		APIRequest caller = APIContext.getAPIRequest();
		APIContext.setAPIRequest(request);
		if (request.authInfo != null)
		{
			request.authInfo.parentInfo = request.navigationInfo;
		}
		try
		{
			authorize(request);
			if ("metainfo".equals(request.convenienceOperationName))
			{
				// metainfo replaces the response object with its own, on both the request and its
				// result.
				request.er = request.result.er = new EntityOrRelationshipResponse("metainfo");
				request.er.setData(new JSONObject().put("fields", getMetaInfoFields(request.entity)));
			}
			else if (request.convenienceOperationName != null)
			{
				handleConvenienceOperation(request);
			}
			else
			{
				switch (request.operation)
				{
					case GET:
						// A missing id or record ends the call with 4007 through existingBean.
						request.er.setData(transform(request, existingBean(request), null));
						break;
					case GET_LIST:
						// Without list_info a default ListInfo is used.
						ListInfo listInfo = request.inputData.getListInfo() != null ? request.inputData.getListInfo() : new ListInfo();
						JSONArray list = new JSONArray();
						for (EntityBeanObject bean : getBeans(request, listInfo))
						{
							list.put(transform(request, bean, listInfo));
						}
						request.er.setData(list);
						request.er.setListInfo(listInfo.getListInfo());
						break;
					case ADD:
						// Bulk hooks run once per call around the whole write, also for a bulk
						// delete of many ids.
						bulkEvent(request, EventType.ADD, true);
						add(request);
						bulkEvent(request, EventType.ADD, false);
						break;
					case UPDATE:
						bulkEvent(request, EventType.UPDATE, true);
						update(request);
						bulkEvent(request, EventType.UPDATE, false);
						break;
					case DELETE:
						bulkEvent(request, EventType.DELETE, true);
						if (request.entityId == null)
						{
							// A delete without an id is a bulk delete of the ids given in the
							// input.
							bulkDelete(request);
						}
						else
						{
							delete(request);
						}
						bulkEvent(request, EventType.DELETE, false);
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Failures, including 4002 from authorize, are not rethrown; they become messages in
			// the response, so handleAPICall returns normally.
			messages.addFailure(e);
		}
		finally
		{
			APIContext.setAPIRequest(caller);
		}
		// Messages are added after the context is restored, also when nothing failed.
		request.er.addMessages(messages);
	}

	/** Runs the listener's bulk hook (initiation or completion) around a write, where its ListenerEvents name the write's event. */
	private void bulkEvent(APIRequest request, EventType type, boolean initiation) throws Exception
	{
		EntityListener listener = (EntityListener) request.entity.getHookInstance("listener");
		// The annotation is read by reflection from the hook method found on the listener's class,
		// so a listener whose method has no ListenerEvents, or names only other event types, gets
		// no bulk call.
		ListenerEvents events = listener == null ? null : listener.getClass().getMethod(initiation ? "bulkInitiationEvent" : "bulkCompletionEvent", EntityEvent.class).getAnnotation(ListenerEvents.class);
		if (events != null && Arrays.stream(events.value()).anyMatch(event -> event.eventType() == type))
		{
			// The bulk event carries no beans and an empty diff; only the type and the request
			// tell listeners what is happening.
			EntityEvent event = new EntityEvent(type, null, null, new LinkedHashMap<>(), request);
			if (initiation)
			{
				listener.bulkInitiationEvent(event);
			}
			else
			{
				listener.bulkCompletionEvent(event);
			}
		}
	}

	/**
	 * The entity's fields as the metainfo operation describes them: per field its type (string, int,
	 * long, double, boolean, datetime; lookup with its lookup_entity and lookup_field "name" for a
	 * reference) and display_name.
	 */
	private JSONObject getMetaInfoFields(Entity entity)
	{
		JSONObject fields = new JSONObject();
		for (Field field : entity.getFields())
		{
			JSONObject meta = new JSONObject().put("display_name", field.getDisplayValue());
			if (field.getRefEntityName() != null)
			{
				meta.put("type", "lookup").put("lookup_entity", field.getRefEntityName()).put("lookup_field", "name");
			}
			else
			{
				// INTEGER is reported as int; the rest use the lower-case enum name, e.g.
				// I18N_STRING gives i18n_string and JSON gives json.
				meta.put("type", field.getFieldType() == FieldType.INTEGER ? "int" : field.getFieldType().name().toLowerCase());
			}
			fields.put(field.getName(), meta);
		}
		return fields;
	}

	/** The entity's convenience operation of the call: none by default, refused with 4007. */
	protected void handleConvenienceOperation(APIRequest request) throws Exception
	{
		throw new SDPAPIException(4007);
	}

	/** Refused with 4002 where the operation names roles and the caller has none of them. */
	protected void authorize(APIRequest request) throws Exception
	{
		if (request.requestPolicy.skipAuthorization)
		{
			return;
		}
		Operation operation = request.entity.getOperation(request.operation.getOperationName());
		// An operation the entity does not define is refused like a missing role; an empty roles
		// list is passed as null, which lets any signed-in caller through.
		if (operation == null || !isAuthorized(request.authInfo, operation.getRoles().isEmpty() ? null : new JSONArray(operation.getRoles()), null, request))
		{
			throw new SDPAPIException(4002);
		}
	}

	/** Whether the caller may run the call: signed in, and holding one of the roles where roles (null: any) are named; the record, where given, is not looked at. */
	public boolean isAuthorized(AuthInfo info, JSONArray roles, EntityBeanObject bean, APIRequest request)
	{
		return info != null && (roles == null || roles.toList().stream().anyMatch(info.roles::contains));
	}

	private EntityBeanObject existingBean(APIRequest request) throws Exception
	{
		// Used by every path that needs a stored record; a missing id and a record outside the
		// parent both give 4007.
		EntityBeanObject bean = request.entityId == null ? null : getBean(request, request.entityId);
		if (bean == null)
		{
			throw new SDPAPIException(4007);
		}
		return bean;
	}

	private JSONObject transform(APIRequest request, EntityBeanObject bean, ListInfo listInfo) throws Exception
	{
		DefaultEntityTransformer transformer = (DefaultEntityTransformer) request.entity.getHookInstance("transformer");
		(transformer == null ? new DefaultEntityTransformer(request.entity) : transformer).transformEntityJSON(bean, listInfo, new HashMap<>(), request.navigationInfo);
		return bean;
	}

	private void validate(APIRequest request, Map<String, FieldDiff> diff, EntityBeanObject oldBean, EntityBeanObject bean) throws Exception
	{
		DefaultEntityValidator validator = (DefaultEntityValidator) request.entity.getHookInstance("validator");
		validator = validator == null ? new DefaultEntityValidator(request.entity) : validator;
		// The three hooks run in this order on the same bean, so what the first two set is what
		// validate checks.
		validator.preProcess(diff, bean);
		validator.validateAndPreProcess(oldBean, bean);
		validator.validate(diff, bean, request);
	}

	private void notify(APIRequest request, EntityEvent event, boolean before) throws Exception
	{
		EntityListener listener = (EntityListener) request.entity.getHookInstance("listener");
		if (listener != null)
		{
			if (before)
			{
				listener.beforeDBEvent(event);
			}
			else
			{
				listener.afterDBEvent(event);
			}
		}
		if (before)
		{
			// The queued deletes run only on the before notification and after the listener's
			// beforeDBEvent, so they happen ahead of the record's own database change.
			for (Criteria criteria : request.getPreDBOperations())
			{
				ResourcesUtil.getInstance().delete(criteria);
			}
		}
	}

	private Criteria idCriteria(Entity entity, Long id)
	{
		return new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, QueryConstants.EQUAL);
	}

	private void add(APIRequest request) throws Exception
	{
		Entity entity = request.entity;
		JSONObject input = request.inputData.getInputJSON();
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity, input, request.navigationInfo);
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		// On add every input key counts as changed with no old value, so the validator checks all
		// of them.
		for (String key : input.keySet())
		{
			diff.put(key, new FieldDiff(key, null, bean.opt(key)));
		}
		// A links entity's validator places the parent at its end itself.
		if (request.navigationInfo != null && request.navigationInfo.getParentField() != null && !bean.has(request.navigationInfo.getParentField()) && !entity.isDynamicEntity())
		{
			// The parent is taken from the path when the input does not give it, as a bean holding
			// only its id, so a mandatory parent field passes validation and toRow writes the id.
			bean.put(request.navigationInfo.getParentField(), EntityBeanObject.getNewBeanObject(request.navigationInfo.getParentEntity(), new JSONObject().put("id", String.valueOf(request.navigationInfo.getParentId()))));
		}
		validate(request, diff, null, bean);
		EntityEvent event = new EntityEvent(EventType.ADD, null, bean, diff, request);
		notify(request, event, true);
		Row row = new Row(entity.getTableName());
		toRow(bean, bean.keySet(), row);
		// The id column is cleared so the database assigns it; after add the row holds the
		// generated id, which is read next.
		row.set(entity.getIdColumn(), null);
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
		request.entityId = (Long) row.get(entity.getIdColumn());
		bean.put("id", String.valueOf(request.entityId));
		EntityBeanObject stored = existingBean(request);
		// Values the database filled in, such as defaults, are copied into the event's bean so
		// afterDBEvent sees the stored record; values already in the bean are kept.
		for (String key : stored.keySet())
		{
			if (!bean.has(key) && !stored.isNull(key))
			{
				bean.put(key, stored.get(key));
			}
		}
		notify(request, event, false);
		// The response is read again from the table, so the transformer works on stored values
		// only.
		request.er.setData(transform(request, existingBean(request), null));
	}

	/**
	 * The update of the input on the stored record. What is written is the record as the validator
	 * and listener leave it: the fields that differ from the stored ones.
	 */
	protected void update(APIRequest request) throws Exception
	{
		Entity entity = request.entity;
		EntityBeanObject oldBean = existingBean(request);
		JSONObject input = request.inputData.getInputJSON();
		// newBean is a copy built from oldBean's JSON text, so putting the input into it leaves
		// oldBean as stored.
		EntityBeanObject newBean = EntityBeanObject.getNewBeanObject(entity, new JSONObject(oldBean.toString()), request.navigationInfo);
		EntityBeanObject changes = EntityBeanObject.getNewBeanObject(entity, input, request.navigationInfo);
		// This diff is computed from the input alone, so the validator sees only what the call
		// sent that differs from the stored record.
		Map<String, FieldDiff> diff = getDiff(oldBean, changes);
		changes.keySet().forEach(key -> newBean.put(key, changes.get(key)));
		validate(request, diff, oldBean, newBean);
		EntityEvent event = new EntityEvent(EventType.UPDATE, oldBean, newBean, diff, request);
		notify(request, event, true);
		DataObject dataObject = DataAccessUtil.getInstance().get(entity.getTableName(), idCriteria(entity, request.entityId));
		Row row = dataObject.getRow(entity.getTableName());
		// The diff is computed again after the validator and listener, so fields they changed are
		// written too, and only fields that differ from the stored record are set.
		toRow(newBean, getDiff(oldBean, newBean).keySet(), row);
		dataObject.updateRow(row);
		ResourcesUtil.getInstance().update(dataObject);
		notify(request, event, false);
		request.er.setData(transform(request, existingBean(request), null));
	}

	/** The values that differ from the stored record's; a reference differs where its id does. */
	private Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject values)
	{
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		for (String key : values.keySet())
		{
			Object oldValue = oldBean.opt(key);
			Object newValue = values.get(key);
			boolean sameReference = oldValue instanceof EntityBeanObject && newValue instanceof EntityBeanObject && Objects.equals(((EntityBeanObject) oldValue).getId(), ((EntityBeanObject) newValue).getId());
			// A reference is unchanged when both ids match, whatever else the beans hold; other
			// values are compared as text, so 5 and "5" are equal, and a key the stored record
			// lacks always differs.
			if (!sameReference && (oldValue == null || !oldValue.toString().equals(newValue.toString())))
			{
				diff.put(key, new FieldDiff(key, oldValue, newValue));
			}
		}
		return diff;
	}

	private void delete(APIRequest request) throws Exception
	{
		EntityBeanObject oldBean = existingBean(request);
		EntityEvent event = new EntityEvent(EventType.DELETE, oldBean, null, new LinkedHashMap<>(), request);
		notify(request, event, true);
		// Deletion is by id only; the parent restriction was already applied when existingBean
		// read the record.
		ResourcesUtil.getInstance().delete(idCriteria(request.entity, request.entityId));
		notify(request, event, false);
	}

	/** Deletes the records of the input's ids in one call; the first failure ends it. */
	private void bulkDelete(APIRequest request) throws Exception
	{
		JSONArray ids = request.inputData.getInputJSON().optJSONArray("ids");
		if (ids == null || ids.isEmpty())
		{
			throw new SDPAPIException(4012, "ids");
		}
		for (Object id : ids)
		{
			// Each id goes through the single delete, with its own before and after events; an id
			// that is not a number throws NumberFormatException and ends the loop.
			request.entityId = Long.valueOf(id.toString());
			delete(request);
		}
		// The id goes back to null, the state that chose bulkDelete.
		request.entityId = null;
	}
}
